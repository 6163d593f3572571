/*
 * Holds a printer's integer id and its name, set and read through plain setters and getters. Unset
 * fields stay 0 and null.
 */
package com.zentavia.smarttable;

public class Printer {

    private int printer_id;
    private String printer_name;

    public void setPrinter_id(int printer_id) {
        this.printer_id = printer_id;
    }

    public int getPrinter_id() {
        return printer_id;
    }

    public void setPrinter_name(String printer_name) {
        this.printer_name = printer_name;
    }

    public String getPrinter_name() {
        return printer_name;
    }
}
