/*
 * A ServiceButton for one Bluetooth host: it keeps the address and name, shows the name as its
 * label and calls MainActivity.cmdSelect when clicked.
 */
package com.dravator.presenter_control;

import android.content.Context;
import android.util.AttributeSet;

public class BluetoothButton extends ServiceButton {
    public BluetoothButton(Context c, String address, String name){
        this(c);

        // The context must be a MainActivity, or this cast throws ClassCastException.
        MainActivity root = (MainActivity) c;
        this.hostAddress = address;
        this.hostName = name;
        this.setText(hostName);
        this.setOnClickListener(root::cmdSelect);
    }

    public BluetoothButton(Context c){
        this(c, null);
    }

    public BluetoothButton(Context c, AttributeSet att){
        this(c, att, 0);
    }

    public BluetoothButton(Context c, AttributeSet att, int def){
        super(c, att, def);
    }
}
