/*
 * Tracks whether the device has network connectivity and notifies registered listeners when it
 * changes. The single instance from getInstance does nothing until init is given a Context: init
 * stores the context, reads the current state and registers a receiver for connectivity
 * broadcasts. Each broadcast updates the shared connected flag, then passes the flag to every
 * listener. destory unregisters the receiver and drops the context and all listeners, so a later
 * init starts fresh.
 */
package com.mivetec.es.communicate.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 网络变化监听
 */

public class NetworkObserver {
    private Logger logger = Logger.getLogger(NetworkReceive.class);
    private Context context;
    private boolean networkConnected = false;
    private List<OnNetworkStatesChangeListener> listeners;
    private NetworkReceive networkReceiver;

    /**
     * Class initialisation creates the single instance the first time getInstance reads this
     * holder, with no explicit locking.
     */
    private static final class InstanceHolder {
        static NetworkObserver instance = new NetworkObserver();
    }

    /**
     * Only the first call after creation or destory registers the receiver and stores the context;
     * later calls return the same instance unchanged even if given another context.
     */
    public NetworkObserver init(Context context) {
        if (this.context == null) {
            this.context = context;
            // The context must be assigned first, because isNetworkConnected returns false while
            // the context is null.
            networkConnected = isNetworkConnected();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            this.networkReceiver = new NetworkReceive();
            context.registerReceiver(this.networkReceiver, filter);

        }
        return this;
    }

    /**
     * Unregisters the receiver and clears the stored context, so a later init call registers a
     * receiver again.
     */
    public void destory() {
        if(this.context!=null&&this.networkReceiver!=null){
            this.context.unregisterReceiver(this.networkReceiver);
        }
        this.networkReceiver = null;
        this.context = null;
        if(this.listeners!=null){
            this.listeners.clear();
            this.listeners=null;
        }
    }

    public static NetworkObserver getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Queries the connectivity service on every call instead of returning the cached flag, so the
     * result can differ from the last broadcast. Returns false before init or when there is no
     * active network.
     */
    public boolean isNetworkConnected() {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = connectivityManager
                    .getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    public class NetworkReceive extends BroadcastReceiver {
        private NetworkObserver owner = NetworkObserver.this;

        @Override
        public void onReceive(Context context, Intent intent) {
            // 如果相等的话就说明网络状态发生了变化
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                if (noConnectivity) {
                    owner.networkConnected = false;
                    owner.logger.debug("Network was shut down ");
                } else {
                    owner.networkConnected = true;
                    owner.logger.debug("The network is opened");
                }
                // Reads the field into a local once, so the null check and the loop see the same
                // list even if destory sets the field to null in the meantime.
                List<OnNetworkStatesChangeListener> tempListeners = owner.listeners;
                if (tempListeners != null) {
                    for (OnNetworkStatesChangeListener listener : tempListeners) {
                        listener.onNetworkStatesChange(owner.networkConnected);
                    }
                }
            }
        }
    }

    public interface OnNetworkStatesChangeListener {
        void onNetworkStatesChange(boolean connected);
    }

    /**
     * Adds a listener rather than replacing existing ones. Null is ignored, the list is created on
     * first use, and a listener already present by equals is not added again.
     */
    public synchronized void setOnNetworkStatesChangeListener(OnNetworkStatesChangeListener listener) {
        if (listener == null) {
            return;
        }
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}
