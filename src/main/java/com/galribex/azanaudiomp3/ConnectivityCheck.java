package com.galribex.azanaudiomp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device is online. The application context is set by AudioCacheService when
 * it is created, so callers need no context of their own; AudioCacheMap finds its directory
 * through it too.
 */
public class ConnectivityCheck {

    static Context context;

    /**
     * True when the device has an active network that is connected.
     */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
