/*
 * Robolectric tests for the live view, run in native graphics mode. Most tests save a camera list,
 * build the main screen and wait until each P2P camera reports a version. They then tap a list row
 * to open the live screen and make its surface by calling the holder callbacks. Devices are
 * registered with ShadowC2CHandle, whose received list records each command string the app sends.
 * IP cameras and NVRs talk to a StubWebServer, which is stopped after each test. Assertions read
 * those commands, the camera fields and the view state after dispatched touches.
 */
package com.garlerel.homeye;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.AldeNix.Widgets.Joystick.JoystickView;
import com.garlerel.stubs.ShadowC2CHandle;
import com.garlerel.stubs.StubWebServer;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics, so the bitmaps the app draws and decodes have real content and sizes.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveActivityTest extends AppTestBase {
	/**
	 * Second P2P UID, for the multi-view tests.
	 */
	static final String UID2 = "001E81000002@p2p.relay.example";
	StubWebServer web;
	/**
	 * Set by openFront; most assertions read its received command list.
	 */
	ShadowC2CHandle.Device d;
	MainActivity main;
	Camera c;

	/** One connected camera, "Front", opened from the list in live view. */
	LiveActivity openFront() throws Exception {
		// The device is registered before the list loads, so the main screen's call finds it.
		d = ShadowC2CHandle.addDevice(UID, "admin");
		main = main(cam("Front", UID));
		// c is the object whose fields the tests wait on, such as bmVideo and width, while the
		// live screen plays.
		c = main.mCameras.get(0);
		return live(main, 0);
	}

	@After
	public void stopWeb() {
		if (web != null)
			web.stop();
	}

	/** The main screen with the given cameras saved and connected. */
	static MainActivity main(Camera... cams) throws Exception {
		MainActivityTest.saveList(cams);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Only P2P cameras (deviceType 0, connectType 0) are waited on, for their version.
		for (Camera c : main.mCameras)
			if (c.deviceType == 0 && c.connectType == 0)
				waitUntil(() -> c.ver != null);
		return main;
	}

	/** Taps the n-th camera in the list and opens the live screen with its surface made. */
	static LiveActivity live(MainActivity main, int n) {
		android.widget.ListView lv = main.findViewById(R.id.lvCameras);
		// The row view, position and id are all n; next() then builds the screen that main asked
		// for.
		lv.performItemClick(lv.getChildAt(n), n, n);
		LiveActivity live = next(main, LiveActivity.class);
		// The surface callbacks are called by hand, so the screen gets a surface reported as 720
		// by 1280.
		makeSurface(live.findViewById(R.id.imageVideo));
		return live;
	}

	/** The host's part: the surface of a SurfaceView is made. */
	static void makeSurface(android.view.SurfaceView v) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(v).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			// Created and then changed, in that order for each callback.
			cb.surfaceCreated(holder);
			cb.surfaceChanged(holder, 0, 720, 1280);
		}
	}

	static Camera cam(String name, String uid) {
		return MainActivityTest.cam(name, uid, "admin");
	}

	/** An NVR of the given type at the web server's address, with its login. */
	static Camera nvr(StubWebServer web, int nvrType) {
		Camera nvr = cam("NVR", null);
		nvr.deviceType = 1;
		nvr.nvrType = nvrType;
		nvr.connectType = 1;
		nvr.privateIP = "127.0.0.1";
		nvr.webPort = web.port();
		nvr.pw = "1111";
		return nvr;
	}

	static void touch(View v, int action, float x, float y) {
		// Down time and event time are equal; only the action and position vary.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	static void tap(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 1, 1);
		touch(v, MotionEvent.ACTION_UP, 1, 1);
	}

	static void doubleTap(View v) {
		// Idling 500 ms first separates this pair from any earlier tap, and the 100 ms gap keeps
		// the two taps close enough to count as a double tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		tapAt(v);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		tapAt(v);
	}

	/** Taps the middle of the first cell. */
	static void tapAt(View v) {
		// Reads the first cell's rect from the live screen's static surface, so the tap lands in a
		// cell in any view mode.
		android.graphics.Rect r = LiveActivity.mSurface.getViewInfo().rcList.get(0);
		touch(v, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
		touch(v, MotionEvent.ACTION_UP, r.centerX(), r.centerY());
	}

	static int resId(View v) {
		// Compares backgrounds by the drawable resource they were created from.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void liveVideoPlaysAndStopsWithoutFrames() throws Exception {
		LiveActivity live = openFront();
		waitUntil(() -> c.bmVideo != null);
		assertTrue(d.received.contains("0000:resolution=1"));
		assertTrue(d.received.contains("0000:videoplay=1"));
		assertTrue(d.received.contains("0000:audioplay=1"));
		// The decoded frame size reaches the camera object.
		assertEquals(704, c.width);
		waitUntil(() -> live.findViewById(R.id.circle_progress_bar).getVisibility() == View.GONE);

		// With frames stopped, the real sleep lets the device side settle; 25 s of idled clock
		// then makes the screen finish with the not-responding toast.
		d.sendsVideo = false;
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
		assertTrue(live.isFinishing());
		assertEquals(live.getString(R.string.LIVE_NOT_RESPONSE), ShadowToast.getTextOfLatestToast());
		// The list still holds the camera after the screen's result is returned.
		returnResult(main, live);
		assertEquals("Front", main.mCameras.get(0).name);
	}

	@Test
	public void resolutionMenuChangesTheFrameSize() throws Exception {
		LiveActivity live = openFront();
		tap(live.findViewById(R.id.btnResolution));
		assertEquals(View.VISIBLE, live.findViewById(R.id.menuResolution).getVisibility());
		live.findViewById(R.id.btnFhd).performClick();
		waitUntil(() -> c.width == 1920);
		// FHD sends resolution=3 and the frame width follows to 1920; HD gives 1280 and swaps the
		// button's drawable.
		assertTrue(d.received.contains("0000:resolution=3"));
		live.findViewById(R.id.btnHd).performClick();
		waitUntil(() -> c.width == 1280);
		assertEquals(R.drawable.btn_hd, resId(live.findViewById(R.id.btnResolution)));
	}

	@Test
	public void multiViewPlaysEveryCellPagesAndFocuses() throws Exception {
		ShadowC2CHandle.Device d1 = ShadowC2CHandle.addDevice(UID, "admin");
		ShadowC2CHandle.Device d2 = ShadowC2CHandle.addDevice(UID2, "admin");
		ShadowC2CHandle.Device d3 = ShadowC2CHandle.addDevice("001E81000003@p2p.relay.example", "admin");
		MainActivity main = main(cam("A", UID), cam("B", UID2), cam("C", "001E81000003@p2p.relay.example"));
		LiveActivity live = live(main, 0);
		live.findViewById(R.id.btnMulti).performClick();
		assertEquals(View.VISIBLE, live.findViewById(R.id.menuViewMode).getVisibility());
		// Two-cell view: cameras 0 and 1 take cells 0 and 1, camera 2 is off screen at -1, and
		// camera 1 is asked to play.
		tap(live.findViewById(R.id.btnView2));
		waitUntil(() -> main.mCameras.get(1).bmVideo != null);
		assertEquals(0, main.mCameras.get(0).pos);
		assertEquals(1, main.mCameras.get(1).pos);
		assertEquals(-1, main.mCameras.get(2).pos);
		assertTrue(d2.received.contains("0000:videoplay=1"));

		View surface = live.findViewById(R.id.imageVideo);
		// A 500 px right-to-left swipe pages forward: C moves into cell 0, B leaves, and C is
		// asked to play.
		touch(surface, MotionEvent.ACTION_DOWN, 600, 600);
		touch(surface, MotionEvent.ACTION_MOVE, 100, 600);
		touch(surface, MotionEvent.ACTION_UP, 100, 600);
		assertEquals(0, main.mCameras.get(2).pos);
		assertEquals(-1, main.mCameras.get(1).pos);
		waitUntil(() -> d3.received.contains("0000:videoplay=1"));

		// Double-tapping a cell switches to single view (mode 0) with audioplay=1 as that camera's
		// last command; a second double tap returns to a multi mode.
		doubleTap(surface);
		assertEquals(0, LiveActivity.m_curViewMode);
		assertEquals("0000:audioplay=1", d3.received.get(d3.received.size() - 1));
		doubleTap(surface);
		assertTrue(LiveActivity.m_curViewMode != 0);
	}

	@Test
	public void swipingBackOnAPartlyFilledFirstPageStays() throws Exception {
		ShadowC2CHandle.addDevice(UID, "admin");
		ShadowC2CHandle.addDevice(UID2, "admin");
		MainActivity main = main(cam("A", UID), cam("B", UID2));
		LiveActivity live = live(main, 0);
		live.findViewById(R.id.btnMulti).performClick();
		tap(live.findViewById(R.id.btnView4));
		View surface = live.findViewById(R.id.imageVideo);
		// A left-to-right swipe asks for the previous page, but on the first page nothing moves,
		// even with two cameras filling only two of four cells.
		touch(surface, MotionEvent.ACTION_DOWN, 100, 600);
		touch(surface, MotionEvent.ACTION_MOVE, 600, 600);
		touch(surface, MotionEvent.ACTION_UP, 600, 600);
		assertEquals(0, main.mCameras.get(0).pos);
		assertEquals(1, main.mCameras.get(1).pos);
	}

	static void pinch(View v, float from, float to) {
		long t = SystemClock.uptimeMillis();
		// The second pointer gets id 1; the first keeps the default of 0.
		MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		pp[1].id = 1;
		for (float d : new float[] { from, to }) {
			MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			pc[0].x = 100;
			pc[1].x = 100 + d;
			pc[0].y = pc[1].y = 200;
			// The first event puts the second finger down at pointer index 1 and the second moves
			// it, so the gap between fingers grows from the from value to the to value; 50 to 150
			// spreads the fingers.
			int action = d == from ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		}
	}

	@Test
	public void pinchZoomsDragPansDoubleTapResets() throws Exception {
		LiveActivity live = openFront();
		waitUntil(() -> c.bmVideo != null);
		View surface = live.findViewById(R.id.imageVideo);
		// The first finger goes down before the pinch, so the pinch's POINTER_DOWN has a primary
		// pointer.
		touch(surface, MotionEvent.ACTION_DOWN, 100, 200);
		pinch(surface, 50, 150);
		assertTrue(LiveActivity.mSurface.isScale());
		touch(surface, MotionEvent.ACTION_UP, 100, 200);
		// The double tap resets the zoom.
		doubleTap(surface);
		assertFalse(LiveActivity.mSurface.isScale());
	}

	@Test
	public void soundPlaysAndSpeakerMutes() throws Exception {
		LiveActivity live = openFront();
		waitUntil(() -> c.bmVideo != null);
		View speaker = live.findViewById(R.id.btnSpeaker);
		assertEquals(R.drawable.btn_speaker_on, resId(speaker));
		// Muting swaps the drawable at once, while audioplay=0 reaches the device later, hence the
		// wait.
		tap(speaker);
		assertEquals(R.drawable.btn_speaker_mute, resId(speaker));
		waitUntil(() -> d.received.contains("0000:audioplay=0"));
		// After 2 s, unmuting restores the drawable, and audioplay=1 must be the latest command.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		tap(speaker);
		assertEquals(R.drawable.btn_speaker_on, resId(speaker));
		assertEquals("0000:audioplay=1", d.received.get(d.received.size() - 1));
	}

	@Test
	public void holdingTheMicTalks() throws Exception {
		LiveActivity live = openFront();
		View mic = live.findViewById(R.id.btnMic);
		// Holding the mic down sends biaudio=1, sends audio packets and shows the centre message.
		touch(mic, MotionEvent.ACTION_DOWN, 1, 1);
		waitUntil(() -> d.audioPackets > 2);
		assertTrue(d.received.contains("0000:biaudio=1"));
		assertEquals(View.VISIBLE, live.findViewById(R.id.rlCenterMessage).getVisibility());
		// Releasing sends biaudio=0, and after a second of idling audio is enabled again.
		touch(mic, MotionEvent.ACTION_UP, 1, 1);
		waitUntil(() -> d.received.contains("0000:biaudio=0"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(live.mbEnableAudio);
	}

	@Test
	public void anotherViewerTalkingBlocksTalk() throws Exception {
		LiveActivity live = openFront();
		// A device notice that another viewer is talking makes the next press show the
		// already-used toast, and no biaudio=1 is sent.
		d.notify("0005", "b_biaudio=1");
		touch(live.findViewById(R.id.btnMic), MotionEvent.ACTION_DOWN, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(live.getString(R.string.LIVE_ALREADY_USED_BIAUDIO), ShadowToast.getTextOfLatestToast());
		assertFalse(d.received.contains("0000:biaudio=1"));
	}

	@Test
	public void joystickAndHomeSendPtz() throws Exception {
		LiveActivity live = openFront();
		live.findViewById(R.id.btnPtz).performClick();
		assertEquals(View.VISIBLE, live.findViewById(R.id.ptzWidgetsLL).getVisibility());
		JoystickView joy = live.findViewById(R.id.joystickView);
		// The joystick needs a size before touches map to directions; x 10 of 200 is far left,
		// giving panLeft=7, and release gives ptStop.
		joy.layout(0, 0, 200, 200);
		touch(joy, MotionEvent.ACTION_DOWN, 10, 100);
		touch(joy, MotionEvent.ACTION_UP, 10, 100);
		live.findViewById(R.id.BtnPtzHome).performClick();
		waitUntil(() -> d.received.contains("0004:home"));
		assertTrue(d.received.toString(), d.received.contains("0004:panLeft=7"));
		assertTrue(d.received.contains("0004:ptStop"));
	}

	@Test
	public void ipCameraPtzGoesOverHttp() throws Exception {
		// Login root/pw and no channels, for a single IP camera.
		web = new StubWebServer("root", "pw", 0);
		Camera ip = cam("Gate", null);
		ip.connectType = 1;
		ip.privateIP = "127.0.0.1";
		ip.webPort = web.port();
		ip.id = "root";
		ip.pw = "pw";
		MainActivity main = main(ip);
		LiveActivity live = live(main, 0);
		live.findViewById(R.id.btnPtz).performClick();
		// IP cameras have no Home button, and a push to the right goes out as an HTTP GET to
		// ptz.cgi.
		assertEquals(View.GONE, live.findViewById(R.id.BtnPtzHome).getVisibility());
		JoystickView joy = live.findViewById(R.id.joystickView);
		joy.layout(0, 0, 200, 200);
		touch(joy, MotionEvent.ACTION_DOWN, 190, 100);
		waitUntil(() -> web.requests.size() > 0);
		assertTrue(web.requests.get(0), web.requests.get(0).startsWith("GET /ptz.cgi?"));
	}

	@Test
	public void nvrShowsFourChannelsAndTakesPtz() throws Exception {
		// With nvrType 1, each of the four channels logs in on its sub stream over TCP, and view
		// mode 5 is chosen.
		web = new StubWebServer("admin", "1111", 4);
		MainActivity main = main(nvr(web, 1));
		LiveActivity live = live(main, 0);
		waitUntil(() -> web.logins.size() >= 4);
		assertTrue(web.logins.contains("1:ch1_sub.264?ptype=tcp"));
		assertTrue(web.logins.contains("4:ch4_sub.264?ptype=tcp"));
		assertEquals(5, LiveActivity.m_curViewMode);
		waitUntil(() -> live.mCameras.get(3).bmVideo != null);
		assertEquals(352, live.mCameras.get(3).width);

		// The main-stream switch logs channel 1 in on its main stream; zoom plus and preset go
		// each post a PTZ form, so two POSTs in all.
		live.findViewById(R.id.btnMain).performClick();
		assertTrue(web.logins.contains("1:ch1.264"));
		live.findViewById(R.id.btnZoom).performClick();
		touch(live.findViewById(R.id.btnZoomPlus), MotionEvent.ACTION_DOWN, 1, 1);
		live.findViewById(R.id.btnPresetMenu).performClick();
		live.findViewById(R.id.btnPresetGo).performClick();
		waitUntil(() -> web.requests.stream().filter(r -> r.startsWith("POST /goform/frmPTZ")).count() == 2);
	}

	@Test
	public void homeBeforeTheNvrChannelsLoad() throws Exception {
		// With a wrong password the channels never load, and leaving the screen in that state
		// still clears its camera list.
		web = new StubWebServer("admin", "other", 4);
		LiveActivity live = live(main(nvr(web, 1)), 0);
		waitUntil(() -> web.requests.size() > 0);
		controllers.get(live).userLeaving().pause().stop();
		assertEquals(null, live.mCameras);
	}

	@Test
	public void digestNvrListsItsChannels() throws Exception {
		web = new StubWebServer("admin", "1111", 2);
		Camera nvr = nvr(web, 0);
		// CameraManager is called directly: type 0 lists 2 channels named by number with the NVR
		// as parent and fills in the RTSP port, and type 1 reports connected.
		java.util.ArrayList<Camera> channels = CameraManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).getNvrCameras(nvr, true);
		assertEquals(2, channels.size());
		assertEquals("Channel 2", channels.get(1).name);
		assertEquals(nvr, channels.get(1).parent);
		assertTrue(CameraManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).getNvrPort(nvr));
		assertEquals(web.rtspPort, nvr.rtspPort);
		assertTrue(CameraManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).IsNvrConnected(nvr(web, 1)));
	}

	@Test
	public void snapshotAndThumbnailAreSaved() throws Exception {
		// Storage is marked mounted so the capture can write into Homeye on external storage.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowC2CHandle.addDevice(UID, "admin");
		MainActivity main = main(cam("Front", UID));
		Camera c = main.mCameras.get(0);
		// Built straight from an intent that carries the camera, keeping the controller so it can
		// be paused and stopped.
		org.robolectric.android.controller.ActivityController<LiveActivity> ctl = Robolectric.buildActivity(LiveActivity.class,
				new Intent(main, LiveActivity.class).putExtra("CameraObj", c)).setup();
		waitUntil(() -> c.bmVideo != null);
		// Capture writes one file and shows a toast with its save path.
		ctl.get().findViewById(R.id.btnCapture).performClick();
		File dir = new File(Environment.getExternalStorageDirectory(), "Homeye");
		assertEquals(1, dir.listFiles().length);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(ctl.get().getString(R.string.MSG_Live_SavePath)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// After pause and stop, the thumbnail named by camera number 1 is on disk.
		ctl.pause().stop();
		assertTrue(new File(dir, "1_thumbnail.png").isFile());

		// Switching the motion alarm on shows the area over that thumbnail, decoded at half size.
		android.widget.ListView lv = main.findViewById(R.id.lvCameras);
		// A long press opens setup for the camera; after 1.1 s of idling, its motion alarm item
		// opens the area screen.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		SetupActivity s = next(main, SetupActivity.class);
		SetupActivityTest.idle(1100);
		SetupActivityTest.click(s, "motion_alarm");
		SetupMotionAreaActivity m = next(s, SetupMotionAreaActivity.class);
		android.widget.ImageView iv = m.findViewById(R.id.ivImage);
		// 352 is half the 704 width of the frame stored in the thumbnail.
		assertEquals(352, ((android.graphics.drawable.BitmapDrawable) iv.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void helpOpensWithTheLiveText() throws Exception {
		LiveActivity live = openFront();
		live.findViewById(R.id.btnHelp).performClick();
		Intent i = shadowOf(live).getNextStartedActivity();
		// Help is started with Mode 1, and the screen shows the second entry of the help text
		// array.
		assertEquals(1, i.getIntExtra("Mode", 0));
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, i).setup().get();
		android.view.ViewGroup scroll = (android.view.ViewGroup) ((android.view.ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(help.getResources().getStringArray(R.array.help_text)[1],
				((android.widget.TextView) scroll.getChildAt(0)).getText().toString());
	}

	@Test
	public void privacyClosesTheLiveScreen() throws Exception {
		LiveActivity live = openFront();
		// A privacy notice from the device closes the live screen with the privacy toast.
		d.notify("0005", "b_privacy=1");
		waitUntil(live::isFinishing);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(live.getString(R.string.LIVE_SET_PRIVACY_OTHER), ShadowToast.getTextOfLatestToast());
	}
}
