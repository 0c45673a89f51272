/*
 * A NetworkList that shows a centred white spinner while devices are sought, then lists device
 * views. open puts up the spinner; refresh replaces it with the TreeMap's views in key order, or
 * with emptyList when the map is empty.
 */
package com.dravator.presenter_control;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.TreeMap;

public class BluetoothList extends NetworkList {
    RelativeLayout loadPanel;

    public BluetoothList(Context c){
        this(c, null);
    }

    public BluetoothList(Context c, AttributeSet att){
        this(c, att, 0);
    }

    public BluetoothList(Context c, AttributeSet att, int def){
        super(c, att, def);

        loadPanel = new RelativeLayout(c);
        loadPanel.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT)
        );
        // Added here so the list shows the spinner from the start.
        this.addView(loadPanel);

        ProgressBar spinner = new ProgressBar(c);
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rp.addRule(RelativeLayout.CENTER_IN_PARENT);
        spinner.setLayoutParams(rp);
        spinner.setIndeterminate(true);
        spinner.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        loadPanel.addView(spinner);
    }

    private void addButtons(TreeMap devices){
        for (Object device : devices.keySet()) {
            // Each value must be a View, or the cast throws ClassCastException.
            addView((View) devices.get(device));
        }
        if(devices.size() == 0){
            this.addView(emptyList);
        }
    }

    public void refresh(TreeMap devices){
        // Drops the spinner and earlier rows, so each device appears once.
        removeAllViews();
        addButtons(devices);
        invalidate();
    }

    public void open(){
        // loadPanel must be detached first, because a view that already has a parent cannot be
        // added again.
        removeAllViews();
        this.setVisibility(View.VISIBLE);
        addView(loadPanel);
        invalidate();
    }
}
