/*
 * Checks how Wifi turns a scan result's capabilities string into a security type, and that a PSK
 * configuration built for a network is saved with its password and joined.
 */
package com.garlerel.homeye;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The security a scan result announces, and the configuration the phone joins with. */
public class WifiRulesTest extends AppTestBase {

	@Test
	public void securityMappingAndConfiguration() {
		assertEquals(Wifi.ConfigSec.PSK, Wifi.ConfigSec.getScanResultSecurity(WizardTest.ap("HomeNet")));
		android.net.wifi.ScanResult r = WizardTest.ap("Lab");
		// One scan result is reused; only its capabilities string changes between the checks.
		r.capabilities = "[WEP][ESS]";
		assertEquals(Wifi.ConfigSec.WEP, Wifi.ConfigSec.getScanResultSecurity(r));
		r.capabilities = "[WPA2-EAP-CCMP][ESS]";
		assertEquals(Wifi.ConfigSec.EAP, Wifi.ConfigSec.getScanResultSecurity(r));
		// With only [ESS] the network counts as open.
		r.capabilities = "[ESS]";
		assertTrue(Wifi.ConfigSec.isOpenNetwork(Wifi.ConfigSec.getScanResultSecurity(r)));
		assertFalse(Wifi.ConfigSec.isOpenNetwork(Wifi.ConfigSec.PSK));

		WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration c = Wifi.getWifiConfiguration(wm, WizardTest.ap("HomeNet"), Wifi.ConfigSec.PSK);
		assertTrue(c.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
		assertTrue(Wifi.changePasswordAndConnect(RuntimeEnvironment.getApplication(), wm, c, "secret", 10));
		WifiConfiguration saved = Wifi.getWifiConfiguration(wm, WizardTest.ap("HomeNet"), Wifi.ConfigSec.PSK);
		// The password is stored in quotes, and the shadow WifiManager has given the saved network
		// an id.
		assertEquals("\"secret\"", saved.preSharedKey);
		assertTrue(saved.networkId >= 0);
	}
}
