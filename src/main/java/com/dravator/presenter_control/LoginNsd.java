package com.dravator.presenter_control;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

public class LoginNsd {
  private final String SERVICE_TYPE = "_pointmaker._tcp.";
  private NsdManager mNsdManager;
  private DiscoveryListener mDiscoveryListener = new DiscoveryListener();
  private ResolveListener mResolveListener = new ResolveListener();

  private LoginActivity login;


  public LoginNsd(Context parent){
    // Any context other than LoginActivity fails this cast with a ClassCastException.
    login = (LoginActivity) parent;
    mNsdManager = (NsdManager) parent.getSystemService(Context.NSD_SERVICE);
  }

  public void begin(){
    // NsdManager refuses a listener that is already registered, so each start gets a fresh one.
    // stop() gives back this same instance, and only once its discovery has started.
    mDiscoveryListener = new DiscoveryListener();
    mNsdManager.discoverServices(
        SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
  }

  public void stop(){
    if(mDiscoveryListener.ACTIVE)
      mNsdManager.stopServiceDiscovery(mDiscoveryListener);
  }

  private class ResolveListener implements NsdManager.ResolveListener {
    @Override
    public void onResolveFailed(NsdServiceInfo nsdServiceInfo, int errorCode) {
      Log.d("RESOLVE_FAIL", "Resolve failure: Service: "+nsdServiceInfo+", Error code: "+errorCode);

      // Retry after a short delay while another resolve keeps the resolver busy, until the service
      // is known to the login screen
      if(errorCode == NsdManager.FAILURE_ALREADY_ACTIVE && !login.hasService(nsdServiceInfo.getServiceName())){
        // This blocks the callback thread for one second. Interruption is ignored and the retry
        // still runs.
        try{Thread.sleep(1000); }
        catch (InterruptedException e) {}

        mNsdManager.resolveService(nsdServiceInfo, this);
      }
    }

    @Override
    public void onServiceResolved(NsdServiceInfo nsdServiceInfo) {
      login.addButton(new ServiceButton(login, nsdServiceInfo.getServiceName(), nsdServiceInfo.getHost().getHostAddress()));
      Log.d("RESOLVE_SUCCESS", "Service resolved: "+nsdServiceInfo);
    }
  }

  private class DiscoveryListener implements NsdManager.DiscoveryListener{
    /**
     * Set by the started and stopped callbacks only.
     */
    public boolean ACTIVE = false;


    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
      Log.d("START_FAIL", "Start failure: Type: \'"+serviceType+"\', Error code: "+errorCode);
    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
      Log.d("STOP_FAIL", "Stop failure: Type: \'"+serviceType+"\', Error code: "+errorCode);
    }

    @Override
    public void onDiscoveryStarted(String serviceType) {
      ACTIVE = true;
      Log.d("START_SUCCESS", "Service discovery started...");
    }

    @Override
    public void onDiscoveryStopped(String serviceType) {
      ACTIVE = false;
      Log.d("STOP_SUCCESS", "Service discovery stopped...");
    }

    // onServiceFound
    // Invoked when a new service is found. Only service type and service name are available.
    // onServiceLost
    // Called when a service is no longer available.
    @Override
    public void onServiceFound(NsdServiceInfo nsdServiceInfo) {
      String serviceName = nsdServiceInfo.getServiceName();
      Log.d("FOUND", "Service found: "+nsdServiceInfo);

      // Names the login screen already holds are not resolved again.
      if(!login.hasService(serviceName)){
        // NsdManager rejects a resolve listener that is still in use, so each resolve gets its
        // own.
        mResolveListener = new ResolveListener();
        mNsdManager.resolveService(nsdServiceInfo, mResolveListener);
      }
    }

    @Override
    public void onServiceLost(NsdServiceInfo nsdServiceInfo) {
      String serviceName = nsdServiceInfo.getServiceName();
      Log.d("LOST", "Service lost: " + nsdServiceInfo);

      // Buttons are removed by service name alone.
      login.removeButton(serviceName);
    }
  }
}
