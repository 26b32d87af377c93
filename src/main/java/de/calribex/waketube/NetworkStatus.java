/*
 * Static connectivity checks on the active network: any connected network counts as data, and only
 * a connected Wi-Fi network counts as Wi-Fi.
 */
package de.calribex.waketube;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStatus {
	public static boolean hasDataConnection(Context c) {
		NetworkInfo ni = getNetworkInfo(c);
		return ni != null && ni.isConnected();
	}

	public static boolean hasWifiConnection(Context c) {
		NetworkInfo ni = getNetworkInfo(c);
		return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo getNetworkInfo(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when no network is active, so both checks return false.
		return cm.getActiveNetworkInfo();
	}
}
