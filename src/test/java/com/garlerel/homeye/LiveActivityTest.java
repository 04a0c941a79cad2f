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

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveActivityTest extends AppTestBase {
	static final String UID2 = "001E81000002@p2p.relay.example";
	StubWebServer web;

	@After
	public void stopWeb() {
		if (web != null)
			web.stop();
	}

	/** The main screen with the given cameras saved and connected. */
	static MainActivity main(Camera... cams) throws Exception {
		MainActivityTest.saveList(cams);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (Camera c : main.mCameras)
			if (c.deviceType == 0 && c.connectType == 0)
				waitUntil(() -> c.ver != null);
		return main;
	}

	/** Taps the n-th camera in the list and opens the live screen with its surface made. */
	static LiveActivity live(MainActivity main, int n) {
		android.widget.ListView lv = main.findViewById(R.id.lvCameras);
		lv.performItemClick(lv.getChildAt(n), n, n);
		LiveActivity live = next(main, LiveActivity.class);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((android.view.SurfaceView) live.findViewById(R.id.imageVideo)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceCreated(holder);
			cb.surfaceChanged(holder, 0, 720, 1280);
		}
		return live;
	}

	static Camera cam(String name, String uid) {
		return MainActivityTest.cam(name, uid, "admin");
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	static void tap(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 1, 1);
		touch(v, MotionEvent.ACTION_UP, 1, 1);
	}

	static void doubleTap(View v) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		tapAt(v);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		tapAt(v);
	}

	/** Taps the middle of the first cell. */
	static void tapAt(View v) {
		android.graphics.Rect r = LiveActivity.mSurface.getViewInfo().rcList.get(0);
		touch(v, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
		touch(v, MotionEvent.ACTION_UP, r.centerX(), r.centerY());
	}

	static int resId(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void liveVideoPlaysAndStopsWithoutFrames() throws Exception {
		ShadowC2CHandle.Device d = ShadowC2CHandle.addDevice(UID, "admin");
		MainActivity main = main(cam("Front", UID));
		Camera c = main.mCameras.get(0);
		LiveActivity live = live(main, 0);
		waitUntil(() -> c.bmVideo != null);
		assertTrue(d.received.contains("0000:resolution=1"));
		assertTrue(d.received.contains("0000:videoplay=1"));
		assertTrue(d.received.contains("0000:audioplay=1"));
		assertEquals(704, c.width);
		waitUntil(() -> live.findViewById(R.id.circle_progress_bar).getVisibility() == View.GONE);

		d.sendsVideo = false;
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
		assertTrue(live.isFinishing());
		assertEquals(live.getString(R.string.LIVE_NOT_RESPONSE), ShadowToast.getTextOfLatestToast());
		returnResult(main, live);
		assertEquals("Front", main.mCameras.get(0).name);
	}

	@Test
	public void resolutionMenuChangesTheFrameSize() throws Exception {
		ShadowC2CHandle.Device d = ShadowC2CHandle.addDevice(UID, "admin");
		MainActivity main = main(cam("Front", UID));
		Camera c = main.mCameras.get(0);
		LiveActivity live = live(main, 0);
		tap(live.findViewById(R.id.btnResolution));
		assertEquals(View.VISIBLE, live.findViewById(R.id.menuResolution).getVisibility());
		live.findViewById(R.id.btnFhd).performClick();
		waitUntil(() -> c.width == 1920);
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
		tap(live.findViewById(R.id.btnView2));
		waitUntil(() -> main.mCameras.get(1).bmVideo != null);
		assertEquals(0, main.mCameras.get(0).pos);
		assertEquals(1, main.mCameras.get(1).pos);
		assertEquals(-1, main.mCameras.get(2).pos);
		assertTrue(d2.received.contains("0000:videoplay=1"));

		View surface = live.findViewById(R.id.imageVideo);
		touch(surface, MotionEvent.ACTION_DOWN, 600, 600);
		touch(surface, MotionEvent.ACTION_MOVE, 100, 600);
		touch(surface, MotionEvent.ACTION_UP, 100, 600);
		assertEquals(0, main.mCameras.get(2).pos);
		assertEquals(-1, main.mCameras.get(1).pos);
		waitUntil(() -> d3.received.contains("0000:videoplay=1"));

		doubleTap(surface);
		assertEquals(0, LiveActivity.m_curViewMode);
		doubleTap(surface);
		assertTrue(LiveActivity.m_curViewMode != 0);
	}
}
