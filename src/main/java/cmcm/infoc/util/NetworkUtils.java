package cmcm.infoc.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Connectivity checks that return false on null context or any platform error.
 */
public final class NetworkUtils {

    /**
     *
     * @return false if null is input
     */
    public static boolean isWifiConnected(Context context) {
        try {
            if (context != null) {
                WifiManager mgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = mgr.getConnectionInfo();
                int ip = 0;
                if (info != null) {
                    ip = info.getIpAddress();
                }

                // Wi-Fi counts as connected only when enabled and an IP address has been assigned.
                if (mgr.isWifiEnabled() && ip != 0) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Throwable ex) {
            /* Unable to determine if WiFi is in use, so assume it is not */
        }

        return false;
    }

    /**
     *
     * @return false if null is input
     */
    public static boolean isNetworkConnected(Context context) {
        try {
            if (context != null) {
                ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = mgr.getActiveNetworkInfo();
                // Reports only the active network; a connected but inactive network is ignored.
                if (info != null && info.isConnected()) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Throwable ex) {
            /* Unable to determine if the network is connected, so assume it is not */
        }

        return false;
    }

    /**
     * True when the active network is a connected mobile one, false if null is input.
     */
    public static boolean isOnlyMobileNetwork(Context context) {
        try {
            if (context != null) {
                ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = mgr.getActiveNetworkInfo();
                return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
            }
        } catch (Throwable ex) {
            /* Unable to determine the network type, so assume it is not mobile */
        }

        return false;
    }
}
