/*
 * Shows a modal dialog that lets staff pick one printer from the printer list held in the
 * application-wide GlobalParam and, on confirm, posts that printer's id to the server. onCreate
 * copies the shared list into two parallel lists, names for the spinner and ids for lookup, and
 * defaults the choice to the first printer. The spinner listener keeps curPrinter in step with the
 * selection. Confirm sends curPrinter through httpdUtil.sendPrinterSet, and both buttons call
 * MainActivity.hideBar and dismiss, so the context must be a MainActivity whose application is
 * GlobalParam.
 */
package com.zentavia.smarttable;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class PrinterSetDialog extends Dialog implements android.view.View.OnClickListener {
    private static final String TAG = "PrinterSetDialog";
    private Button yesBtn;
    private Button noBtn;
    private Spinner printer_spinner;
    ArrayAdapter<String> adapter = null;
    List<Printer> lsPrinter;
    /**
     * Parallel to printerIdList: a spinner position indexes both lists and refers to the same
     * printer in each.
     */
    List<String> printerList = new ArrayList<>();
    List<Integer> printerIdList = new ArrayList<>();
    /**
     * Holds a printer id, not a spinner position; it stays 0 when the shared list is null or
     * empty.
     */
    private int curPrinter;
    Context context;
    private GlobalParam theGlobalParam;

    public PrinterSetDialog(Context context) {
        super(context);
        this.context = context;
    }

    public PrinterSetDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_printerset);
        // With cancel and outside touch disabled, the dialog closes only through the two buttons,
        // so hideBar runs on every exit.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        theGlobalParam = (GlobalParam) context.getApplicationContext();
        curPrinter = 0;
        lsPrinter = theGlobalParam.getLsPrinter();
        theGlobalParam.hideNavBar(this.getWindow());
        theGlobalParam.hideNavBar(this.getWindow());
        printer_spinner = (Spinner) findViewById(R.id.printer_spinner);
        yesBtn = (Button) findViewById(R.id.d_confirmbtn);
        noBtn = (Button) findViewById(R.id.d_canclebtn);

        // When there are no printers, both lists stay empty and the spinner shows no entries.
        if (lsPrinter != null && lsPrinter.size() > 0) {
            int index = 0;
            for (Printer printer : lsPrinter) {
                // index always equals the current list size, so add(index, ...) appends; three
                // printers land at positions 0, 1 and 2.
                printerList.add(index, printer.getPrinter_name());
                printerIdList.add(index, printer.getPrinter_id());
                // The first printer becomes the default, matching setSelection(0) below.
                if (index == 0) {
                    curPrinter = printer.getPrinter_id();
                }
                index++;
            }
        }

        adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, printerList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        printer_spinner.setAdapter(adapter);
        printer_spinner.setSelection(0);
        printer_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Both branches read printerIdList at the selected position, because position 0
                // also reads element 0; choosing position 2 sets curPrinter to the third printer's
                // id.
                if(position >0)
                    curPrinter = printerIdList.get(position);
                else
                    curPrinter = printerIdList.get(0);

                theGlobalParam.hideNavBar(getWindow());
                Log.i(TAG, "curPrinter:"+curPrinter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                curPrinter = printerIdList.get(0);
                theGlobalParam.hideNavBar(getWindow());
            }
        });

        yesBtn.setOnClickListener(this);
        noBtn.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.d_confirmbtn:
                Log.i(TAG, "onClick:d_confirmbtn");
                Log.i(TAG, "post to pos, the curPrinter:"+curPrinter);
                // The request runs asynchronously and the dialog is dismissed without waiting;
                // httpdUtil reports the server's reply through MainActivity.
                httpdUtil httpdUtil = new httpdUtil(context);
                httpdUtil.sendPrinterSet(curPrinter);
                ((MainActivity)context).hideBar();
                dismiss();
                break;
            case R.id.d_canclebtn:
                Log.i(TAG, "onClick:d_canclebtn");
                ((MainActivity)context).hideBar();
                dismiss();
                break;
        }
    }
}
