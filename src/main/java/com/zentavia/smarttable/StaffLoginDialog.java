/*
 * Shows a dialog that cannot be cancelled and reads a staff password. On confirm, it hands the
 * password to httpdUtil.sendStaffLogin. onCreate sets up the window as PeopleNumDialog does: the
 * keyboard starts hidden, the window resizes for it, and GlobalParam hides the navigation bar.
 * Cancel always hides the MainActivity bar and dismisses, while confirm does so only after a
 * non-empty password has been sent.
 */
package com.zentavia.smarttable;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class StaffLoginDialog extends Dialog implements android.view.View.OnClickListener {
    private static final String TAG = "StaffLoginDialog";
    private Button yesBtn;
    private Button noBtn;
    private EditText password;
    /**
     * Used in onClick for the toast, httpdUtil and a cast to MainActivity, so it must be a
     * MainActivity.
     */
    Context context;

    private GlobalParam theGlobalParam;

    public StaffLoginDialog(Context context) {
        super(context);
        this.context = context;
    }

    public StaffLoginDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_stafflogin);
        // The application object must be a GlobalParam, and it has to be fetched before hideNavBar
        // uses it.
        theGlobalParam = (GlobalParam) context.getApplicationContext();
        // The buttons are the only way to close the dialog, because back and outside touches are
        // disabled.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        theGlobalParam.hideNavBar(this.getWindow());
        password = (EditText) findViewById(R.id.password);
        yesBtn = (Button) findViewById(R.id.d_confirmbtn);
        noBtn = (Button) findViewById(R.id.d_canclebtn);
        yesBtn.setOnClickListener(this);
        noBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.d_confirmbtn:
                Log.i(TAG, "onClick:d_confirmbtn");
                String password_input = password.getText().toString();
                // An empty entry shows a short toast and leaves the dialog open, sending nothing.
                if( null == password_input || password_input.isEmpty()) {
                    Toast.makeText(context, R.string.inputpwd_title, Toast.LENGTH_SHORT).show();
                } else {
                    httpdUtil httpdUtil = new httpdUtil(context);
                    httpdUtil.sendStaffLogin(password_input);
                    ((MainActivity) context).hideBar();
                    dismiss();
                }
                break;
            case R.id.d_canclebtn:
                Log.i(TAG, "onClick:d_canclebtn");
                ((MainActivity) context).hideBar();
                dismiss();
                break;
        }
    }
}
