/*
 * Vertical list container that builds one styled placeholder text view up front and can swap all
 * its children for it to show a message. Subclasses fill the list by overriding the empty
 * addButtons and refresh hooks.
 */
package com.dravator.presenter_control;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NetworkList extends LinearLayout {
  protected Context parent;
  protected TextView emptyList;

  public NetworkList(Context context) {

    this(context, null);
  }

  public NetworkList(Context context, AttributeSet attrs) {

    this(context, attrs, 0);
  }

  public NetworkList(Context context, AttributeSet attrs, int defStyle) {

    this(context, attrs, defStyle, 0);
  }

  /**
   * Every shorter constructor funnels here, so the placeholder is built once per list however the
   * view is created.
   */
  public NetworkList(Context context, AttributeSet attrs, int defStyle, int styleAttr) {
    super(context, attrs, defStyle, styleAttr);

    parent = context;
    setOrientation(VERTICAL);

    emptyList = new TextView(context);
    LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lParams.setMargins(5, 5, 5, 5);
    emptyList.setLayoutParams(lParams);
    emptyList.setTextColor(Color.WHITE);
    emptyList.setBackgroundResource(R.drawable.service_button);
    emptyList.setGravity(Gravity.CENTER);
    emptyList.setPadding(10, 20, 10, 20);
  }

  /**
   * Clears all children first, so the message appears alone and the single placeholder is never
   * added twice.
   */
  protected void setEmpty(String text){
    emptyList.setText(text);
    removeAllViews();
    addView(emptyList);
  }

  protected void addButtons() {}

  public void refresh() {}
}
