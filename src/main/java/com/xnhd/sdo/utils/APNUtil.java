/*
 * Reports whether the device has a connected network, judged by the connectivity service's active
 * network.
 */
package com.xnhd.sdo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class APNUtil {
    //TRUE WHEN THE ACTIVE NETWORK IS CONNECTED
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no default network the service returns null, which counts as not connected.
        return info != null && info.isConnected();
    }
}
