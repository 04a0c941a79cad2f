package com.garlerel.homeye;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

/** Joins a Wi-Fi network from a scan result: its security, its configuration and its password. */
public class Wifi {
	public static class ConfigSec {
		public static final String OPEN = "OPEN", WEP = "WEP", PSK = "PSK", EAP = "EAP";

		/** The security a scan result announces in its capabilities, e.g. "[WPA2-PSK-CCMP][ESS]" is PSK. */
		public static String getScanResultSecurity(ScanResult result) {
			String cap = result.capabilities == null ? "" : result.capabilities;
			// WEP is checked first, then PSK, then EAP. Example: "[WPA-EAP-CCMP]" is EAP, and
			// capabilities naming none are OPEN.
			for (String sec : new String[] { WEP, PSK, EAP })
				if (cap.contains(sec))
					return sec;
			return OPEN;
		}

		public static boolean isOpenNetwork(String security) {
			return OPEN.equals(security);
		}
	}

	static String quoted(String s) {
		return "\"" + s + "\"";
	}

	/** The phone's saved configuration for the network, or a new one for its SSID and security. */
	public static WifiConfiguration getWifiConfiguration(WifiManager wm, ScanResult result, String security) {
		List<WifiConfiguration> saved = wm.getConfiguredNetworks();
		if (saved != null)
			for (WifiConfiguration c : saved)
				if (quoted(result.SSID).equals(c.SSID))
					return c;
		WifiConfiguration c = new WifiConfiguration();
		c.SSID = quoted(result.SSID);
		c.BSSID = result.BSSID;
		// OPEN and WEP both get KeyMgmt.NONE here.
		if (ConfigSec.PSK.equals(security))
			c.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		else if (ConfigSec.EAP.equals(security))
			c.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
		else
			c.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		return c;
	}

	/** Sets the password (when the network has one), saves the network and connects to it. */
	public static boolean changePasswordAndConnect(Context ctx, WifiManager wm, WifiConfiguration config, String password, int numOpenNetworksKept) {
		// Only PSK networks take the password. A saved config has a networkId of 0 or more and is
		// updated, not added.
		if (password != null && config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
			config.preSharedKey = quoted(password);
		int id = config.networkId < 0 ? wm.addNetwork(config) : wm.updateNetwork(config);
		return id >= 0 && wm.enableNetwork(id, true) && wm.reconnect();
	}
}
