package com.zensatra.statistics.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Before N, DeviceInfo registers this receiver for CONNECTIVITY_ACTION. Each broadcast it
 * receives is handed on to the listener.
 */
public class NetworkReceiver extends BroadcastReceiver {

    public interface ConnectivityListener {
        void onChanged();
    }

    private final ConnectivityListener mListener;

    public NetworkReceiver(ConnectivityListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mListener.onChanged();
    }
}
