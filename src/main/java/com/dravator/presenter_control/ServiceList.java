/*
 * Service list for the main screen that shows a centred spinner while loading. It then rebuilds
 * its children from the activity's state: only the connected service, every stored service in key
 * order, or a message when there is no Wifi or no service.
 */
package com.dravator.presenter_control;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.TreeMap;

public class ServiceList extends NetworkList {

  RelativeLayout loadPanel;


  public ServiceList(Context context) {

    this(context, null);
  }

  public ServiceList(Context context, AttributeSet attrs) {

    this(context, attrs, 0);
  }

  /**
   * The spinner panel is built once and kept, so addLoad and open can re-add it after each
   * removeAllViews.
   */
  public ServiceList(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle, 0);

    loadPanel = new RelativeLayout(context);
    loadPanel.setLayoutParams(new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    addView(loadPanel);

    ProgressBar loadBar = new ProgressBar(context);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    loadBar.setLayoutParams(layoutParams);
    loadBar.setIndeterminate(true);
    loadBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

    loadPanel.addView(loadBar);
  }

  @Override
  protected void addButtons() {
    removeAllViews();

    MainActivity mainParent = (MainActivity) parent;
    if (!mainParent.hasWifi()) {
      setEmpty("No Wifi");
    } else {
      TreeMap<String, ServiceButton> services = mainParent.getServices();
      // When connected, only the current service is shown
      if (!mainParent.getIp().equals("")) {
        // If the connected name is not in the map, the list stays blank, with neither a button nor
        // a message.
        ServiceButton current = services.get(mainParent.getName());
        if(current == null){
          return;
        }

        // A copy is restyled, so the stored button keeps its normal look for the disconnected
        // listing.
        ServiceButton btn = new ServiceButton(current);

        btn.setBackgroundResource(R.drawable.service_button_connected);
        btn.setTextColor(Color.BLACK);
        addView(btn);
      } else {
        for (String name : services.keySet()) {
          // Adds the stored buttons themselves; the removeAllViews above detaches them from the
          // previous pass, so adding them again is allowed.
          addView(services.get(name));
        }

        if (services.size() == 0) {
          setEmpty("No Connections");
        }
      }
    }

  }

  @Override
  public void refresh() {
    removeAllViews();
    addButtons();
    invalidate();
  }

  public void addLoad() {
    removeAllViews();
    addView(loadPanel);
  }

  /**
   * Shows the spinner, which refresh then immediately replaces with the built list.
   */
  public void open(){
    removeAllViews();

    setVisibility(VISIBLE);

    addView(loadPanel);
    invalidate();

    refresh();
  }
}
