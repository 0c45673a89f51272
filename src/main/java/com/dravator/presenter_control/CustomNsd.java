package com.dravator.presenter_control;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import java.util.TreeMap;

/**
 * Browses the network through Android NSD for SERVICE_TYPE services and turns each resolved one
 * into a ServiceButton keyed by service name.
 */
public class CustomNsd {

    /* Find available services on network */
    private final String SERVICE_TYPE = "_pointmaker._tcp.";
    private NsdManager mNsdManager;
    private Context context;
    private DiscoveryListener mDiscoveryListener = new DiscoveryListener();
    private ResolveListener mResolveListener = new ResolveListener();
    private TreeMap<String, ServiceButton> mServices = new TreeMap<>();

    public CustomNsd(Context c){
        context = c;
        mNsdManager = (NsdManager) c.getSystemService(Context.NSD_SERVICE);
    }

    /**
     * Stops discovery, copies the map, then restarts discovery. The caller gets a snapshot that
     * later finds do not change.
     */
    public TreeMap<String, ServiceButton> getServices(){
        onPause();
        TreeMap<String, ServiceButton> services = new TreeMap<>(mServices);
        onResume();
        return services;
    }

    public void onPause() {
        // STOPPED turns false only in onDiscoveryStarted, so a listener that never started is not
        // passed to stopServiceDiscovery.
        if(!mDiscoveryListener.STOPPED) {
            mNsdManager.stopServiceDiscovery(mDiscoveryListener);
        }
    }

    public void onResume() {
        // A fresh listener each time, since NsdManager rejects a listener that is already
        // registered.
        mDiscoveryListener = new DiscoveryListener();
        mNsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
    }

    /**
     * Instantiate a new DiscoveryListener
     * Sets flag to identify each discovery task
     */
    private class DiscoveryListener implements NsdManager.DiscoveryListener {
        public boolean STOPPED = true;

        @Override
        public void onDiscoveryStarted(String regType) {
            STOPPED = false;
            Log.d("START_SUCCESS", "Service discovery started...");
        }

        @Override
        public void onServiceFound(NsdServiceInfo service) {
            // A service was found. Check its name
            String name = service.getServiceName();
            Log.d("FOUND", "Service found: " + service);
            if (!mServices.containsKey(name)) {
                // Service name is found and is not yet in list. Resolve it
                mResolveListener = new ResolveListener();
                // Each resolve gets its own listener, so a new find does not reuse a listener
                // still busy resolving.
                mNsdManager.resolveService(service, mResolveListener);
            }
        }

        @Override
        public void onServiceLost(NsdServiceInfo service) {
            // A service went offline. Check type and name
            String type = service.getServiceType();
            String name = service.getServiceName();
            Log.d("LOST", "Service lost: " + service);
            // The type must equal SERVICE_TYPE exactly, trailing dot included. Once removed, a
            // returning service is resolved again.
            if (type.equals(SERVICE_TYPE)) {
                // Service accepted. Remove it from list
                mServices.remove(name);
            }
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            STOPPED = true;
            Log.d("STOP_SUCCESS", "Service discovery stopped...");
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Log.d("START_FAIL", "Start failure: Type: '" + serviceType + "', Error code: " + errorCode);
            // On an error we should stop the service discovery, if it ever started
            if(!STOPPED)
                mNsdManager.stopServiceDiscovery(this);
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            Log.d("STOP_FAIL", "Stop failure: Type: '" + serviceType + "', Error code: " + errorCode);
            // On an error we should stop the service discovery
            mNsdManager.stopServiceDiscovery(this);
        }
    }

    /**
     * Instantiate a new ResolveListener
     * Creates buttons from resolved services
     */

    private class ResolveListener implements NsdManager.ResolveListener {
        @Override
        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            // Called when the resolve fails. Retries after a second if not yet resolved and
            // another resolve keeps the resolver busy.
            Log.d("RESOLVE_FAIL", "Resolve failure: Service: " + serviceInfo + ", Error code: " + errorCode);
            // Each attempt blocks the calling thread for 1000 ms.
            if(errorCode == NsdManager.FAILURE_ALREADY_ACTIVE && !mServices.containsKey(serviceInfo.getServiceName())) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignore) {}
                    mNsdManager.resolveService(serviceInfo, this);
            }
        }

        @Override
        public void onServiceResolved(NsdServiceInfo serviceInfo) {
            // Keyed by service name, so a later service with the same name replaces the earlier
            // button.
            mServices.put(serviceInfo.getServiceName(), new ServiceButton(context, serviceInfo.getServiceName(), serviceInfo.getHost().getHostAddress()));
            Log.d("RESOLVE_SUCCESS", "Service resolved: " + serviceInfo);
        }
    }
}
