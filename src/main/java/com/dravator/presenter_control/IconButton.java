/*
 * Image button with a transparent background and no padding. It dims its icon to half alpha on
 * touch down, then restores full alpha on release and reports itself to MainActivity.iconClick.
 * The hosting context must be a MainActivity, because the constructor casts it.
 */
package com.dravator.presenter_control;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class IconButton extends AppCompatImageButton {
    MainActivity parent;
    public IconButton(Context context) {
        this(context, null);
    }
    public IconButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.imageButtonStyle);
    }
    public IconButton(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        parent = (MainActivity) context;
        setScaleType(ImageView.ScaleType.FIT_CENTER);
        setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
        setPadding(0,0,0,0);
    }
   /**
    * Returning true for every event keeps the rest of the gesture coming here; the click fires on
    * any ACTION_UP, wherever the finger lifts.
    */
   @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                setImageAlpha(128);
                break;
            case MotionEvent.ACTION_UP:
                setImageAlpha(255);
                parent.iconClick(this);
                break;
        }
        return true;//consumed
    }
}
