package com.obmerel.ranatbasem;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the system whether a network is connected.
 */
public final class NetworkUtils
{
    /**
     * The application context, set by AudioCacheService.onCreate before anything asks.
     */
    static Context context;

    private NetworkUtils()
    {
    }

    /**
     * True when the system reports an active network that is connected. False while no context
     * has been given yet.
     */
    public static boolean isConnected()
    {
        if (context == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
