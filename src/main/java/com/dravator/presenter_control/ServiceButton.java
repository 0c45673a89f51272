/*
 * Clickable entry for one discovered service that holds its name and address. The styling
 * constructor sets its look and layout, the naming constructor wires clicks to the hosting
 * screen's connect method, and buttons order by name.
 */
package com.dravator.presenter_control;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ServiceButton extends AppCompatButton implements Comparable<ServiceButton> {
  protected String hostName, hostAddress;

  public String getHostName() {
    return hostName;
  }

  public String getHostAddress() {
    return hostAddress;
  }

  /**
   * Builds a separate button with the same context, name and address, so the copy can be restyled
   * without changing the original.
   */
  public ServiceButton(ServiceButton button) {
    this(button.getContext(), button.getHostName(), button.getHostAddress());
  }

  public ServiceButton(Context context, String name, String address) {
    this(context);

    hostName = name;
    hostAddress = address;
    setText(name);

    // The class is matched exactly, so a subclass of either activity, or any other context, leaves
    // the button without a click listener.
    if (context.getClass() == MainActivity.class) {
      setOnClickListener(((MainActivity) context)::connect);
    } else if (context.getClass() == LoginActivity.class) {
      setOnClickListener(((LoginActivity) context)::connect);
    }
  }

  public ServiceButton(Context context) {

    this(context, null);
  }

  public ServiceButton(Context context, AttributeSet attrs) {

    this(context, attrs, 0);
  }

  public ServiceButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    lParams.setMargins(5, 5, 5, 5);
    setLayoutParams(lParams);

    setGravity(Gravity.CENTER);

    setBackgroundResource(R.drawable.service_button);
    setTextColor(Color.WHITE);

    setPadding(10, 20, 10, 20);
  }

  @Override
  public int compareTo(@NonNull ServiceButton other) {
    return hostName.compareTo(other.getHostName());
  }
}
