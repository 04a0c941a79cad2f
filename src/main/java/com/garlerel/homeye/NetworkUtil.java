package com.garlerel.homeye;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkUtil {
	/** The SSID of the Wi-Fi network the phone is on (quoted as Android reports it), or null. */
	public static String getCurrentSsid(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm == null ? null : wm.getConnectionInfo();
		// UNKNOWN_SSID also maps to null, so callers see null whenever the SSID is not known.
		return info == null || WifiManager.UNKNOWN_SSID.equals(info.getSSID()) ? null : info.getSSID();
	}
}
