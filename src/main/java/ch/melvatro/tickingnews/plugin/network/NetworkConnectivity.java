/*
 * Reports whether the device has an active network, and whether that network is Wi-Fi, by asking
 * the ConnectivityManager on every call.
 */
package ch.melvatro.tickingnews.plugin.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkConnectivity {

    public static boolean isConnected(Context context) {

        NetworkInfo active = getActiveNetworkInfo(context);

        // A missing active network means no connectivity. No other state of the network is
        // checked.
        return active != null;
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo active = getActiveNetworkInfo(context);

        if (active != null) {
            // Only TYPE_WIFI returns true. Mobile, Ethernet and other types fall through to false.
            switch (active.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return true;
            }
        }

        return false;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }
}
