/*
 * Shows a dialog that cannot be cancelled and asks how many people are at a table. On confirm, it
 * passes that number to httpdUtil.sendTableOpen. onCreate inflates the layout, gets the
 * GlobalParam application object to hide the navigation bar on the dialog window, and wires both
 * buttons to onClick. Either button hides the MainActivity bar and dismisses the dialog, but only
 * confirm sends anything.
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

public class PeopleNumDialog extends Dialog implements android.view.View.OnClickListener {
    private static final String TAG = "PeopleNumDialog";
    private Button yesBtn;
    private Button noBtn;
    private EditText peoplenum;
    /**
     * Used in onClick both to build httpdUtil and as a cast to MainActivity, so it must be a
     * MainActivity.
     */
    Context context;

    private GlobalParam theGlobalParam;

    public PeopleNumDialog(Context context) {
        super(context);
        this.context = context;
    }

    public PeopleNumDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_peoplenum);
        // The application object must be a GlobalParam, and it has to be fetched here before
        // hideNavBar is called below.
        theGlobalParam = (GlobalParam) context.getApplicationContext();
        // With back and outside touches disabled, the two buttons are the only way to close the
        // dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // The keyboard starts hidden, and the window resizes when it appears.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        theGlobalParam.hideNavBar(this.getWindow());
        peoplenum = (EditText) findViewById(R.id.peoplenum);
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
                String peoplenumStr = peoplenum.getText().toString();
                Log.i(TAG, "peoplenumStr:"+peoplenumStr);
                // A blank field opens the table for one person. For example, "" gives 1 and "4"
                // gives 4.
                int inputPeopleNum = 1;
                if(null != peoplenumStr && (!peoplenumStr.isEmpty())) {
                    inputPeopleNum = Integer.parseInt(peoplenumStr);
                }
                httpdUtil httpdUtil = new httpdUtil(context);
                httpdUtil.sendTableOpen(inputPeopleNum);
                ((MainActivity) context).hideBar();
                dismiss();
                break;
            case R.id.d_canclebtn:
                Log.i(TAG, "onClick:d_canclebtn");
                ((MainActivity) context).hideBar();
                dismiss();
                break;
        }
    }


}
