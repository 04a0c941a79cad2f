/*
 * Robolectric tests for a camera's settings screen, reached with a long press on the main list.
 * open registers a device in ShadowC2CHandle, saves a one-camera list and starts MainActivity,
 * then waits for login and the firmware version before opening settings. click finds a preference
 * by key in the list adapter and clicks it; pick, okDialog and next work the dialogs and
 * sub-screens it opens. Each test checks the command the device last received through last(), and
 * back returns the result to main so that the list can be checked as well.
 */
package com.garlerel.homeye;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garlerel.stubs.ShadowC2CHandle;
import com.garlerel.stubs.StubWebServer;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SetupActivityTest extends AppTestBase {
	ShadowC2CHandle.Device d;
	MainActivity main;

	/** A connected camera on the main screen; its settings are opened with a long press. */
	SetupActivity open(String pw, int camType) throws Exception {
		// For camType 2 the device drops "magic" from the setup it reports.
		d = ShadowC2CHandle.addDevice(UID, pw);
		if (camType == 2)
			d.setup.remove("magic");
		Camera c = MainActivityTest.cam("Front", UID, pw);
		c.camType = camType;
		MainActivityTest.saveList(c);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Settings are opened only after the camera has logged in (authStatus 0) and reported its
		// version.
		waitUntil(() -> main.mCameras.get(0).authStatus == 0 && main.mCameras.get(0).ver != null);
		return settings(0);
	}

	SetupActivity settings(int n) {
		ListView lv = main.findViewById(R.id.lvCameras);
		// The long-click listener is called directly with position n. The idle afterward lets the
		// settings screen finish its delayed setup.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, n, n);
		SetupActivity s = next(main, SetupActivity.class);
		idle(1100);
		return s;
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Clicks the preference whose key matches and idles briefly. If no preference matches, it
	 * fails with a list of every key that is present.
	 */
	static void click(SetupActivity s, String key) {
		ListView lv = s.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (key.equals(((Preference) lv.getAdapter().getItem(i)).getKey())) {
				lv.performItemClick(null, i, i);
				idle(10);
				return;
			}
		StringBuilder keys = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			keys.append(((Preference) lv.getAdapter().getItem(i)).getKey()).append(' ');
		throw new AssertionError("no " + key + " in " + keys);
	}

	static void okDialog() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
	}

	/** Picks entry n of a list setting's dialog. */
	static void pick(SetupActivity s, String key, int n) {
		click(s, key);
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		list.performItemClick(list.getChildAt(n), n, n);
		idle(10);
	}

	String last() throws Exception {
		// Gives commands still in flight 200 ms of real time to be recorded; it throws if nothing
		// has been received.
		Thread.sleep(200);
		return d.received.get(d.received.size() - 1);
	}

	void back(SetupActivity s) {
		s.findViewById(R.id.btnBack).performClick();
		returnResult(main, s);
	}

	@Test
	public void connectionInfoIsEditedAndSaved() throws Exception {
		SetupActivity s = open("pw", 0);
		click(s, "setup_general");
		CameraAddActivity add = next(s, CameraAddActivity.class);
		((EditText) add.findViewById(R.id.edName)).setText("Porch");
		add.findViewById(R.id.btnDone).performClick();
		returnResult(s, add);
		back(s);
		assertEquals("Porch", main.mCameras.get(0).name);
		main.loadCameras();
		assertEquals("Porch", main.mCameras.get(0).name);
	}

	@Test
	public void passwordChangeIsSentAndKept() throws Exception {
		SetupActivity s = open("admin", 0);
		okDialog();
		ChangePwActivity pw = next(s, ChangePwActivity.class);
		((EditText) pw.findViewById(R.id.edNewPw)).setText("n3w");
		((EditText) pw.findViewById(R.id.edConfirmPw)).setText("n3x");
		pw.findViewById(R.id.btnOK).performClick();
		assertEquals(pw.getString(R.string.SETUP_CHANGE_PW_MSG1), ShadowToast.getTextOfLatestToast());
		((EditText) pw.findViewById(R.id.edConfirmPw)).setText("n3w");
		pw.findViewById(R.id.btnOK).performClick();
		returnResult(s, pw);
		assertEquals("0001:change_id=admin&change_pw=n3w", last());
		assertEquals("n3w", d.pw);
		back(s);
		assertEquals("n3w", main.mCameras.get(0).pw);

		s = settings(0);
		click(s, "setup_changepw");
		pw = next(s, ChangePwActivity.class);
		((EditText) pw.findViewById(R.id.edNewPw)).setText("n3w");
		((EditText) pw.findViewById(R.id.edConfirmPw)).setText("n3w");
		// Entering the current password again sends nothing.
		int sent = d.received.size();
		pw.findViewById(R.id.btnOK).performClick();
		returnResult(s, pw);
		Thread.sleep(200);
		assertEquals(sent, d.received.size());
	}

	@Test
	public void motionAlarmAreaIsSent() throws Exception {
		SetupActivity s = open("pw", 0);
		click(s, "motion_alarm");
		SetupMotionAreaActivity m = next(s, SetupMotionAreaActivity.class);
		MotionAreaView iv = m.findViewById(R.id.ivImage);
		// Select-all gives 0 0 703 479 although the view is laid out at 352×240, so the area is
		// not measured in view pixels. Clicking the switch a second time turns motion off.
		iv.layout(0, 0, 352, 240);
		idle(1100);
		m.findViewById(R.id.btnAll).performClick();
		idle(20);
		assertEquals("0 0 703 479", ((TextView) m.findViewById(R.id.tvArea)).getText().toString());
		m.findViewById(R.id.btnApply).performClick();
		returnResult(s, m);
		assertEquals("0001:video_motion=1&video_motion_area=0 0 703 479", last());
		idle(600);
		click(s, "motion_alarm");
		assertEquals("0001:video_motion=0", last());
	}

	@Test
	public void audioAlarmLevelIsSent() throws Exception {
		SetupActivity s = open("pw", 0);
		click(s, "audio_alarm");
		// compareAndSet turns the flag on at the first non-zero byte played and never turns it
		// back off. The level is changed only after live sound has been heard.
		java.util.concurrent.atomic.AtomicBoolean heard = new java.util.concurrent.atomic.AtomicBoolean();
		org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> {
			for (byte b : pcm)
				heard.compareAndSet(false, b != 0);
		});
		SetupAudioLevelActivity a = next(s, SetupAudioLevelActivity.class);
		LiveActivityTest.makeSurface(a.findViewById(R.id.drawer));
		waitUntil(heard::get);
		((SeekBar) a.findViewById(R.id.seekBarLevel)).setProgress(30);
		a.findViewById(R.id.btnApply).performClick();
		returnResult(s, a);
		assertEquals("0001:audio_detection=1&audio_level=30", last());
		idle(1100);
		click(s, "audio_alarm");
		// Turning the alarm off sends level 0 with it.
		assertEquals("0001:audio_detection=0&audio_level=0", last());
	}

	@Test
	public void videoStreamIsSent() throws Exception {
		SetupActivity s = open("pw", 0);
		click(s, "setup_video");
		SetupVideoActivity v = next(s, SetupVideoActivity.class);
		((RadioButton) v.findViewById(R.id.raHD)).setChecked(true);
		((SeekBar) v.findViewById(R.id.sbBitrate)).setProgress(4);
		((SeekBar) v.findViewById(R.id.sbFps)).setProgress(9);
		v.findViewById(R.id.btnApply).performClick();
		returnResult(s, v);
		// Frame-rate slider position 9 is sent as 10; any bitrate number is accepted. After back,
		// the device's video2 entry ends with the new rate.
		assertTrue(last(), last().matches("0001:video_resolution=2&video_bitrate=\\d+&video_framerate=10"));
		back(s);
		Thread.sleep(200);
		assertTrue(d.setup.get("video2").endsWith(",10"));
	}

	@Test
	public void switchesAndListsSendAtOnce() throws Exception {
		// Each switch and list choice sends its command as soon as it is clicked. Privacy goes
		// under 0004 while the others go under 0001. In these lists, index 0 of power frequency
		// sends 50 and index 2 of recording resolution sends 3. Bell volume slider position 3
		// sends 6.
		SetupActivity s = open("pw", 2);
		click(s, "setup_audio");
		assertEquals("0001:audio_flag=0", last());
		pick(s, "setup_powerfreq", 0);
		assertEquals("0001:video_powerfreq=50", last());
		click(s, "setup_rotation");
		assertEquals("0001:video_rotation=true", last());
		click(s, "setup_privacy");
		assertEquals("0004:privacy=1", last());
		pick(s, "setup_recording_resolution", 2);
		assertEquals("0001:recording_resolution=3", last());
		click(s, "push_notification");
		assertTrue(last().startsWith("0001:push=devicetoken=") && last().endsWith("&onoff=on"));
		click(s, "bell_alarm");
		assertEquals("0001:bell_alarm=1", last());
		pick(s, "setup_bell_sound_1", 1);
		assertEquals("0001:bell_sound=2", last());
		click(s, "setup_bell_volume");
		SetupBellVolumeActivity b = next(s, SetupBellVolumeActivity.class);
		((SeekBar) b.findViewById(R.id.seekBarLevel)).setProgress(3);
		b.findViewById(R.id.btnApply).performClick();
		returnResult(s, b);
		assertEquals("0001:bell_volume=6", last());
		back(s);
		// The main list's camera holds the sent values after back.
		Camera c = main.mCameras.get(0);
		assertEquals(50, c.powerfreq);
		assertTrue(c.rotation);
		assertEquals(3, c.recording_resolution);
	}

	@Test
	public void cloudSwitchIsEachCamerasOwn() throws Exception {
		ShadowC2CHandle.addDevice(UID, "pw");
		d = ShadowC2CHandle.addDevice(LiveActivityTest.UID2, "pw");
		MainActivityTest.saveList(MainActivityTest.cam("Bell", UID, "pw"), MainActivityTest.cam("Back", LiveActivityTest.UID2, "pw"));
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> main.mCameras.get(0).ver != null && main.mCameras.get(1).ver != null);
		SetupActivity s = settings(0);
		click(s, "cloud_recording");
		back(s);
		s = settings(1);
		click(s, "cloud_recording");
		assertEquals("0001:cloud=1", last());
	}

	@Test
	public void sdCardInfoAndFormat() throws Exception {
		SetupActivity s = open("pw", 0);
		click(s, "setup_sdinfo");
		// The size answer arrives off the main thread, so the test sleeps for real time before
		// idling to show the toast. After a confirmed format, the used size reads 0 KB.
		Thread.sleep(300);
		idle(10);
		assertEquals(s.getString(R.string.SETUP_SDCARD_STATUS_1) + "\n(16.0 GB/31.0 GB)", ShadowToast.getTextOfLatestToast());
		click(s, "setup_sdformat");
		okDialog();
		assertEquals("0001:sdcard_format", last());
		click(s, "setup_sdinfo");
		Thread.sleep(300);
		idle(10);
		assertEquals(s.getString(R.string.SETUP_SDCARD_STATUS_1) + "\n(0 KB/31.0 GB)", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rebootAndResetReturnToTheList() throws Exception {
		// A confirmed reboot closes settings. Back on the list, the camera gets a new lineId and
		// comes back Online_P2P. A confirmed reset closes settings the same way.
		SetupActivity s = open("pw", 0);
		int line = main.mCameras.get(0).lineId;
		click(s, "setup_reboot");
		okDialog();
		assertTrue(s.isFinishing());
		assertTrue(d.received.contains("0001:reboot"));
		returnResult(main, s);
		Camera c = main.mCameras.get(0);
		assertTrue(c.lineId != line);
		waitUntil(() -> "Online_P2P".equals(c.statusMsg));

		s = settings(0);
		click(s, "setup_reset");
		okDialog();
		assertTrue(s.isFinishing());
		assertEquals("0001:reset", last());
	}

	@Test
	public void firmwareUpdateRunsToTheEnd() throws Exception {
		// The update page served by the local site names version 1.0.1 and its file. The system
		// property points the app at that site and is cleared in finally. The update command joins
		// the page's base URL and the file name with two spaces. Once the update ends, OK closes
		// the update screen and settings, and the camera reconnects.
		StubWebServer site = new StubWebServer("", "", 0);
		site.pages.put("/he100.html", "latest_ver=1.0.1 latest_file=he100_101.bin");
		System.setProperty("homeye.update.site", "http://127.0.0.1:" + site.port() + "/");
		try {
			SetupActivity s = open("pw", 0);
			click(s, "setup_update");
			UpdateActivity u = next(s, UpdateActivity.class);
			waitUntil(() -> ((TextView) u.findViewById(R.id.tvLatestVer)).getText().toString().endsWith("1.0.1"));
			assertEquals(android.view.View.VISIBLE, u.findViewById(R.id.llupdate).getVisibility());
			u.findViewById(R.id.btnUpdate).performClick();
			waitUntil(() -> u.findViewById(R.id.btnOK).getVisibility() == android.view.View.VISIBLE);
			assertEquals("0001:update_url=http://127.0.0.1:" + site.port() + "/he100  he100_101.bin", d.received.get(d.received.size() - 1));
			assertEquals(u.getString(R.string.SETUP_UPDATE_SUCCESS), ((TextView) u.findViewById(R.id.tvManual)).getText().toString());
			u.findViewById(R.id.btnOK).performClick();
			returnResult(s, u);
			assertTrue(s.isFinishing());
			returnResult(main, s);
			waitUntil(() -> "Online_P2P".equals(main.mCameras.get(0).statusMsg));
		} finally {
			System.clearProperty("homeye.update.site");
			site.stop();
		}
	}

	@Test
	public void offlineSettingsSendNothing() throws Exception {
		// No device is registered, so the camera never connects.
		MainActivityTest.saveList(MainActivityTest.cam("Front", UID, "pw"));
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SetupActivity s = settings(0);
		idle(1100);
		// Clears any activity already started, so the final check only sees starts caused by the
		// clicks.
		shadowOf(s).getNextStartedActivity();
		// Each of these keys must show only the disconnected toast and start no screen.
		for (String key : new String[] { "setup_sdinfo", "setup_reboot", "setup_update", "setup_audio" }) {
			ShadowToast.reset();
			click(s, key);
			assertEquals(key, s.getString(R.string.MAIN_CAM_DISCONNECTED), ShadowToast.getTextOfLatestToast());
		}
		assertNull(shadowOf(s).getNextStartedActivity());
	}
}
