/*
 * Walks the add-device flow from the main screen: the choice screen, the wizard that joins a new
 * camera's own Wi-Fi, logs in and hands it the home network, the WPS and QR-code path, the Wi-Fi
 * list screen and the UPnP search. The camera's web pages come from a local StubWebServer whose
 * address the tests put in system properties, the P2P side from ShadowC2CHandle, and the phone's
 * Wi-Fi from Robolectric's WifiManager shadow. Work off the main thread is awaited with waitUntil,
 * and the main looper is advanced with idle so posted callbacks run.
 */
package com.garlerel.homeye;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garlerel.stubs.ShadowC2CHandle;
import com.garlerel.stubs.StubWebServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WizardTest extends AppTestBase {
	/**
	 * The UID the stub camera reports from its P2pUid page, and the one newCameraOverItsOwnWifi
	 * registers with ShadowC2CHandle.
	 */
	static final String NEW_UID = "001E81000009@p2p.relay.example";
	StubWebServer cam;
	MainActivity main;

	@After
	public void stop() {
		// These properties point the app at this test's stub server, so they are cleared before
		// the next test sets its own.
		System.clearProperty("homeye.camera.ap");
		System.clearProperty("homeye.upnp.address");
		if (cam != null)
			cam.stop();
	}

	static void idle(long ms) {
		// Advances the main looper's clock by ms and runs every task due by then, such as a
		// delayed callback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The add entry: main -> choice -> the button with this tag. */
	Object add(int buttonId) {
		// A new main screen on each call, so one test can pass through the choice screen several
		// times; the field keeps the last one for returnResult and its camera list.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnAdd).performClick();
		ChoiceDeviceTypeActivity choice = next(main, ChoiceDeviceTypeActivity.class);
		choice.findViewById(buttonId).performClick();
		returnResult(main, choice);
		// Peeking leaves the started intent queued, so it can still be taken once the target class
		// is known.
		Intent i = shadowOf(main).peekNextStartedActivityForResult().intent;
		return i.getComponent().getClassName().endsWith("CameraAddActivity") ? next(main, CameraAddActivity.class)
				: next(main, CamAddWizardActivity.class);
	}

	static WifiManager wifi() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	static ScanResult ap(String ssid) {
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		r.BSSID = "00:1e:81:00:00:09";
		// Names starting with Home, except HomeNet, are open networks; every other name is
		// WPA2-PSK. For example Homeye-0009 is open, while HomeNet and Office are not.
		r.capabilities = ssid.startsWith("Home") && !ssid.equals("HomeNet") ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]";
		return r;
	}

	static void joined(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(wifi()).setConnectionInfo(info);
	}

	/** The host's part: the phone scans and finds these networks. */
	static void scan(CamAddWizardActivity w, String... ssids) {
		ArrayList<ScanResult> list = new ArrayList<>();
		for (String s : ssids)
			list.add(ap(s));
		shadowOf(wifi()).setScanResults(list);
		// The broadcast tells the app that new scan results are ready; the short idle lets its
		// receiver run.
		w.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		idle(10);
	}

	static void tapRow(CamAddWizardActivity w, String text) {
		ListView lv = w.findViewById(R.id.devicesfound);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItem(i).toString().equals(text)) {
				TextView row = new TextView(w);
				row.setText(text);
				lv.performItemClick(row, i, i);
				idle(10);
				return;
			}
		// A text that matches no row exactly fails the test.
		throw new AssertionError(text + " not in the list");
	}

	/** The camera in AP mode, on this machine, with its router list behind a login. */
	void apCamera(String user, String pw) throws Exception {
		cam = new StubWebServer(user, pw, 0);
		// A header line, then one SSID and signal per entry, tab-separated and ended by
		// semicolons; it lists HomeNet and Office.
		cam.pages.put("/setup.cgi?WifiApList", "SSID\tSignal;HomeNet\t80;Office\t60;");
		cam.pages.put("/setup.cgi?P2pUid", "key=" + NEW_UID);
		System.setProperty("homeye.camera.ap", "127.0.0.1:" + cam.port());
	}

	@Test
	public void choiceOpensTheWizardOrTheNvrScreen() {
		CamAddWizardActivity w = (CamAddWizardActivity) add(R.id.btnAddDoorbell);
		// The doorbell button starts the wizard in mode 2, with the bell's first picture and no
		// WPS option.
		assertEquals(2, w.getIntent().getIntExtra("Mode", 0));
		assertEquals(R.drawable.hbell_wizard1, shadowOf(((android.widget.ImageView) w.findViewById(R.id.ivPage1)).getDrawable()).getCreatedFromResId());
		assertEquals(View.INVISIBLE, w.findViewById(R.id.btnWPSNext).getVisibility());
		CameraAddActivity nvr = (CameraAddActivity) add(R.id.btnAddNvr);
		// The NVR button opens CameraAddActivity instead, with device type 1.
		assertEquals(1, nvr.getIntent().getIntExtra("DeviceType", 0));
		w = (CamAddWizardActivity) add(R.id.btnAddCamera);
		assertEquals(0, w.getIntent().getIntExtra("Mode", -1));
	}

	@Test
	public void newCameraOverItsOwnWifi() throws Exception {
		// Registered so that the P2P call to the UID the camera reports succeeds and its status
		// can reach Online_P2P.
		ShadowC2CHandle.addDevice(NEW_UID, "cam-pw");
		apCamera("admin", "cam-pw");
		CamAddWizardActivity w = throughItsOwnWifi();
		w.findViewById(R.id.btnDone).performClick();
		returnResult(main, w);
		Camera c = main.mCameras.get(0);
		assertEquals(NEW_UID, c.uid);
		assertEquals("cam-pw", c.pw);
		waitUntil(() -> "Online_P2P".equals(c.statusMsg));
	}

	@Test
	public void failedUidReadAddsNothing() throws Exception {
		apCamera("admin", "cam-pw");
		// Without the P2pUid page the UID read fails; the wizard still reaches Done and shows a
		// toast, but no camera is added.
		cam.pages.remove("/setup.cgi?P2pUid");
		CamAddWizardActivity w = throughItsOwnWifi();
		assertEquals(w.getString(R.string.MAIN_FAILED_GET_UID), ShadowToast.getTextOfLatestToast());
		w.findViewById(R.id.btnDone).performClick();
		returnResult(main, w);
		assertTrue(main.mCameras.isEmpty());
	}

	/** The camera's own Wi-Fi (served by cam) is joined, it is logged in to and given the home network. */
	CamAddWizardActivity throughItsOwnWifi() throws Exception {
		joined("HomeNet");
		CamAddWizardActivity w = (CamAddWizardActivity) add(R.id.btnAddCamera);
		w.findViewById(R.id.btnNewNext).performClick();
		w.findViewById(R.id.btnAPNext).performClick();
		scan(w, "HomeNet", "Homeye-0009", "HomeyeBell-0001", "Office");
		ListView lv = w.findViewById(R.id.devicesfound);
		// Of the four networks scanned only one row is listed, the camera network tapped next.
		assertEquals(1, lv.getAdapter().getCount());
		tapRow(w, "SSID::Homeye-0009");
		waitUntil(() -> wifi().getConfiguredNetworks().size() == 1);
		// The wizard has saved a configuration for the camera's SSID, quoted as WifiConfiguration
		// stores SSIDs.
		assertEquals("\"Homeye-0009\"", wifi().getConfiguredNetworks().get(0).SSID);
		// Only now does the phone report being on the camera's network.
		joined("Homeye-0009");

		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.etID)).setText("admin");
		((EditText) login.findViewById(R.id.etPassword)).setText("cam-pw");
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After login the list is refilled from the camera's WifiApList page: HomeNet and Office.
		waitUntil(() -> lv.getAdapter().getCount() == 2);
		tapRow(w, "SSID::HomeNet");
		AlertDialog pw = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) pw.findViewById(R.id.password_edit)).setText("router pw");
		pw.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		// Done waits for the camera's answers.
		assertFalse(w.findViewById(R.id.btnDone).isEnabled());
		// The space in the router password arrives form-encoded as +.
		waitUntil(() -> cam.requests.stream().anyMatch(r -> r.startsWith("GET /config.cgi?mode=set&SSID=HomeNet&Key_Value=router+pw")));
		assertEquals(View.VISIBLE, w.findViewById(R.id.layoutWizard4).getVisibility());
		// Returning only once Done is enabled lets both callers press it straight away.
		waitUntil(() -> w.findViewById(R.id.btnDone).isEnabled());
		return w;
	}

	@Test
	public void wpsThenQrCode() throws Exception {
		CamAddWizardActivity w = (CamAddWizardActivity) add(R.id.btnAddCamera);
		w.findViewById(R.id.btnNewNext).performClick();
		w.findViewById(R.id.btnWPSNext).performClick();
		assertEquals(View.VISIBLE, w.findViewById(R.id.layoutWizard6).getVisibility());
		w.findViewById(R.id.btnWPSNext2).performClick();
		CustomScannerActivity s = next(w, CustomScannerActivity.class);
		// The scanner asks for the phone's camera itself; the request is taken off the host's list.
		assertEquals(android.Manifest.permission.CAMERA, shadowOf(s).getLastRequestedPermission().requestedPermissions[0]);
		// What the scanner itself started is taken off its list, and the scanner is closed before
		// the wizard's result is fed in.
		shadowOf(s).getNextStartedActivityForResult();
		close(s);
		Intent scan = shadowOf(w).getNextStartedActivityForResult().intent;
		shadowOf(w).receiveResult(scan, android.app.Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "001E8100000A"));
		returnResult(main, w);
		// The scanned code gains a relay suffix to form the UID, and the camera gets number 1.
		assertEquals("001E8100000A@p2p.relay-server.example", main.mCameras.get(0).uid);
		assertEquals(1, main.mCameras.get(0).no);
	}

	@Test
	public void errorsShowAndBackStepsBack() throws Exception {
		apCamera("admin", "admin");
		// Without this page the router list cannot be read, which the toast below reports.
		cam.pages.remove("/setup.cgi?WifiApList");
		joined("Homeye-0009");
		CamAddWizardActivity w = (CamAddWizardActivity) add(R.id.btnAddCamera);
		w.findViewById(R.id.btnNewNext).performClick();
		w.findViewById(R.id.btnAPNext).performClick();
		scan(w, "Homeye-0009");
		tapRow(w, "SSID::Homeye-0009");
		waitUntil(() -> w.getString(R.string.MAIN_FAILED_GET_WIFILIST).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, w.findViewById(R.id.circle_progress_bar).getVisibility());

		w.findViewById(R.id.btnBack).performClick();
		// Two Back presses bring page 2 back, and a third brings page 1.
		w.findViewById(R.id.btnBack).performClick();
		assertEquals(View.VISIBLE, w.findViewById(R.id.layoutWizard2).getVisibility());
		w.findViewById(R.id.btnBack).performClick();
		assertEquals(View.VISIBLE, w.findViewById(R.id.layoutWizard1).getVisibility());
		// On the first page hardware Back asks first; only the dialog's positive button finishes
		// the wizard.
		w.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertFalse(w.isFinishing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		assertTrue(w.isFinishing());
	}

	@Test
	public void wifiListRefreshSwapsTheShownListOnlyOnTheUiThread() throws Exception {
		apCamera("admin", "admin");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), WifiListActivity.class)
				.putStringArrayListExtra("data", new ArrayList<>(Arrays.asList("SSID::Saved")));
		WifiListActivity list = Robolectric.buildActivity(WifiListActivity.class, i).setup().get();
		ListView lv = list.findViewById(R.id.devicesfound);
		list.findViewById(R.id.btnRefresh).performClick();
		// The first refresh replaces the passed-in Saved row with the camera's two networks.
		waitUntil(() -> lv.getAdapter().getCount() == 2);
		cam.pages.put("/setup.cgi?WifiApList", "SSID\tSignal;Cafe\t40;");
		list.findViewById(R.id.btnRefresh).performClick();
		idle(10);
		// Waits up to 250 × 20 ms = 5 s for the background read to post its work to the main
		// looper, without running that work.
		for (int n = 0; n < 250 && shadowOf(Looper.getMainLooper()).isIdle(); n++)
			Thread.sleep(20);
		// The answer is read and handed to the UI thread; the list shown is untouched until then.
		assertEquals("SSID::HomeNet", lv.getAdapter().getItem(0));
		idle(10);
		// Idling runs the posted update, and only then does the new list show.
		assertEquals("SSID::Cafe", lv.getAdapter().getItem(0));
	}

	UPnPCamerasActivity search() throws Exception {
		main.findViewById(R.id.btnSearch).performClick();
		// The search runs off the main thread, so the result screen starts some time after the
		// click.
		waitUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		return next(main, UPnPCamerasActivity.class);
	}

	@Test
	public void upnpSearchAddsTheTickedCameras() throws Exception {
		cam = new StubWebServer("admin", "admin", 0);
		// answerUPnP returns the port that the search address is built from; the camera it
		// announces is named Yard, with MAC 001E81000009 and UID NEW_UID.
		System.setProperty("homeye.upnp.address", "127.0.0.1:" + cam.answerUPnP("Yard", "001E81000009", NEW_UID));
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		UPnPCamerasActivity pick = search();
		ListView lv = pick.findViewById(R.id.listFindCamera);
		assertEquals(1, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		// The row title joins the name and the last six digits of the MAC: Yard_000009.
		assertEquals("Yard_000009", ((TextView) row.findViewById(R.id.bigTextCamera)).getText().toString());
		((CheckBox) row.findViewById(R.id.checkFindCamera)).setChecked(true);
		View again = lv.getAdapter().getView(0, null, lv);
		// A newly built row is still ticked, so the ticks are kept by the adapter, not by the row
		// views.
		assertTrue(((CheckBox) again.findViewById(R.id.checkFindCamera)).isChecked());
		pick.findViewById(R.id.btnFindOk).performClick();
		returnResult(main, pick);
		assertEquals(1, main.mCameras.size());
		assertEquals("Yard", main.mCameras.get(0).name);
		assertEquals(NEW_UID, main.mCameras.get(0).uid);

		pick = search();
		CheckBox listed = lv(pick).getAdapter().getView(0, null, lv(pick)).findViewById(R.id.checkFindCamera);
		// A second search lists the camera already added as ticked and no longer tickable.
		assertTrue(listed.isChecked());
		assertFalse(listed.isEnabled());
	}

	static ListView lv(UPnPCamerasActivity a) {
		return a.findViewById(R.id.listFindCamera);
	}
}
