/*
 * Robolectric tests for the main screen. saveList writes cameras to cameras.txt before the screen
 * is built, so loading, per-camera calls and status messages can be checked. Other tests walk the
 * add flow through the device choice, wizard and add screens with next and returnResult, then
 * rebuild the screen to check the saved list. The passcode tests drive the splash screen that is
 * started for a result, and one test checks which permissions the start asks for.
 */
package com.garlerel.homeye;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.garlerel.stubs.ShadowC2CHandle;

import java.io.PrintWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

	static void saveList(Camera... cams) throws Exception {
		// Mode 0 is Context.MODE_PRIVATE, so each call replaces the file with just these cameras,
		// one toStringSave line each.
		PrintWriter w = new PrintWriter(RuntimeEnvironment.getApplication().openFileOutput("cameras.txt", 0));
		for (Camera c : cams)
			w.println(c.toStringSave());
		// close flushes the PrintWriter, so the lines are in the file when the screen reads it.
		w.close();
	}

	static Camera cam(String name, String uid, String pw) {
		Camera c = new Camera();
		c.name = name;
		c.uid = uid;
		c.pw = pw;
		return c;
	}

	@Test
	public void listLoadsCallsEachCameraAndShowsItsStatus() throws Exception {
		// Front answers setup with ptz 0; Back's device expects secret while the saved password is
		// admin; Gone has no device at all.
		ShadowC2CHandle.addDevice(UID, "admin").setup.put("ptz", "0");
		ShadowC2CHandle.addDevice("001E81000002@p2p.relay.example", "secret");
		saveList(cam("Front", UID, "admin"), cam("Back", "001E81000002@p2p.relay.example", "admin"),
				cam("Gone", "001E81000009@p2p.relay.example", "admin"));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView lv = main.findViewById(R.id.lvCameras);
		assertEquals(3, lv.getAdapter().getCount());
		Camera front = (Camera) lv.getAdapter().getItem(0), back = (Camera) lv.getAdapter().getItem(1),
				gone = (Camera) lv.getAdapter().getItem(2);
		// The calls finish on their own schedule, so the test waits until each camera shows its
		// own kind of result.
		waitUntil(() -> front.ver != null && back.statusMsg != null && gone.statusMsg != null);
		assertEquals(1, front.no);
		assertTrue(ShadowC2CHandle.device(UID).received.contains("0001:setup_info"));
		assertEquals("1.0.0", front.ver);
		// ptz 0 from setup_info leaves ptzcfg false.
		assertFalse(front.ptzcfg);
		assertEquals(0, front.authStatus);
		waitUntil(() -> back.statusMsg.contains("Username or password is incorrect."));
		// A wrong password leaves lineId at -1.
		assertEquals(-1, back.lineId);
		// An unknown UID reads Offline and is not connected.
		assertEquals("Offline", gone.statusMsg);
		assertFalse(gone.connected);
	}

	/**
	 * Choose what to add (a doorbell), say it is installed, add it by hand: it is numbered, listed,
	 * saved and called at once.
	 */
	@Test
	public void addedCameraIsListedSavedAndCalled() throws Exception {
		ShadowC2CHandle.addDevice(UID, "admin");
		ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = ctl.get();
		main.findViewById(R.id.btnAdd).performClick();
		ChoiceDeviceTypeActivity choice = next(main, ChoiceDeviceTypeActivity.class);
		choice.findViewById(R.id.btnAddDoorbell).performClick();
		// Each screen's result goes back to main, which starts the next screen.
		returnResult(main, choice);
		CamAddWizardActivity wizard = next(main, CamAddWizardActivity.class);
		// The wizard's button leads on to the manual add screen.
		wizard.findViewById(R.id.btnOldNext).performClick();
		returnResult(main, wizard);

		CameraAddActivity add = next(main, CameraAddActivity.class);
		((EditText) add.findViewById(R.id.edName)).setText("Door");
		((EditText) add.findViewById(R.id.edUID)).setText(CHttpUtil.Base64Encoder(UID));
		add.findViewById(R.id.btnDone).performClick();
		returnResult(main, add);

		Camera c = main.mCameras.get(0);
		assertEquals(1, c.no);
		// camType 2 follows from the doorbell choice.
		assertEquals(2, c.camType);
		waitUntil(() -> "Online_P2P".equals(c.statusMsg));
		// Destroying and rebuilding the screen reads the saved list back.
		ctl.pause().stop().destroy();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Door", main.mCameras.get(0).name);
		assertEquals(UID, main.mCameras.get(0).uid);
	}

	@Test
	public void nvrAddedByHandIsListedAndSaved() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnAdd).performClick();
		ChoiceDeviceTypeActivity choice = next(main, ChoiceDeviceTypeActivity.class);
		choice.findViewById(R.id.btnAddNvr).performClick();
		returnResult(main, choice);

		CameraAddActivity add = next(main, CameraAddActivity.class);
		((Spinner) add.findViewById(R.id.spinnerNvrType)).setSelection(0);
		((EditText) add.findViewById(R.id.edDomain)).setText("127.0.0.1");
		((EditText) add.findViewById(R.id.edWebPort)).setText("8080");
		((EditText) add.findViewById(R.id.edRtspPort)).setText("554");
		((EditText) add.findViewById(R.id.edID)).setText("admin");
		// NVR type 0 with an address, ports and id but no typed name; the entry comes back named
		// NVR.
		add.findViewById(R.id.btnDone).performClick();
		returnResult(main, add);

		Camera nvr = main.mCameras.get(0);
		assertEquals("NVR", nvr.name);
		assertEquals(1, nvr.deviceType);
		assertEquals(0, nvr.nvrType);
		assertEquals(8080, nvr.webPort);
		// The NVR gets lineId -1.
		assertEquals(-1, nvr.lineId);
		// Reloading from the file keeps the address and device type.
		main.loadCameras();
		assertEquals("127.0.0.1", main.mCameras.get(0).privateIP);
		assertEquals(1, main.mCameras.get(0).deviceType);
	}

	@Test
	public void passcodeGate() throws Exception {
		// Lock on with passcode 1234, so the start first asks for the splash screen.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("vsetup_passcode_lock", true).putString("passcode", "1234").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SplashActivity splash = next(main, SplashActivity.class);
		EditText pw = splash.findViewById(R.id.edInputpw);
		pw.setText("1234");
		splash.findViewById(R.id.btnlogin).performClick();
		// The right code returns passcode true, and main keeps running.
		assertTrue(shadowOf(splash).getResultIntent().getBooleanExtra("passcode", false));
		returnResult(main, splash);
		assertFalse(main.isFinishing());

		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		splash = next(main, SplashActivity.class);
		// The splash stays open before each of five wrong tries; after the fifth, its result makes
		// main finish.
		for (int i = 0; i < 5; i++) {
			assertFalse(splash.isFinishing());
			((EditText) splash.findViewById(R.id.edInputpw)).setText("0000");
			splash.findViewById(R.id.btnlogin).performClick();
		}
		returnResult(main, splash);
		assertTrue(main.isFinishing());

		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		splash = next(main, SplashActivity.class);
		// Back on the splash screen also makes main finish.
		splash.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
		returnResult(main, splash);
		assertTrue(main.isFinishing());
	}

	@Test
	public void startAsksForThePermissionsNotGranted() {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.RECEIVE_SMS,
				android.Manifest.permission.ACCESS_FINE_LOCATION);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Only the two denied permissions are requested, in this order.
		assertEquals("[android.permission.RECEIVE_SMS, android.permission.ACCESS_FINE_LOCATION]",
				java.util.Arrays.toString(shadowOf(main).getLastRequestedPermission().requestedPermissions));
	}

	@Test
	public void noPasscodeNoGate() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Without the lock, no screen is started for a result.
		assertEquals(null, shadowOf(main).peekNextStartedActivityForResult());
	}
}
