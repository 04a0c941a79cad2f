/*
 * Checks three settings rules through the app's own classes: MotionAreaView maps a rectangle drawn
 * on a 352×240 view to the camera's grid and back, SetupVideoActivity sets the bitrate slider's
 * range from the chosen resolution, and SetupActivity stores a Camera's settings and reads them
 * back.
 */
package com.garlerel.homeye;

import android.content.Context;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the settings rest on: the motion grid, the bitrate ranges and the settings round trip. */
public class SetupRulesTest extends AppTestBase {

	@Test
	public void motionAreaConvertsBetweenViewAndGrid() {
		MotionAreaView v = new MotionAreaView(RuntimeEnvironment.getApplication(), null);
		// At this size each drawn coordinate doubles on the grid and the smaller values come
		// first: (176,120,10,20) gives 20 40 352 240.
		v.layout(0, 0, 352, 240);
		v.setDrawRectPos(176, 120, 10, 20);
		assertEquals("20 40 352 240", v.getConvertRectPos());
		// Points outside are clamped: -5 becomes 0, while 400 and 300 would double to 800 and 600
		// but stop at 703 and 479.
		v.setDrawRectPos(-5, -5, 400, 300);
		assertEquals("0 0 703 479", v.getConvertRectPos());
		v.setConvertRectPos(100, 50, 300, 200);
		assertEquals("100 50 300 200", v.getConvertRectPos());
	}

	@Test
	public void bitrateRangeFollowsTheResolution() {
		Camera c = new Camera();
		c.bitrate2 = 2048;
		c.framerate2 = 12;
		SetupVideoActivity a = Robolectric.buildActivity(SetupVideoActivity.class,
				new Intent().putExtra("CameraObj", c)).setup().get();
		SeekBar bitrate = a.findViewById(R.id.sbBitrate);
		// The slider's maximum is 1 for the resolution checked on opening, then 4 for HD and 5 for
		// FHD.
		assertEquals(1, bitrate.getMax());
		((RadioButton) a.findViewById(R.id.raHD)).setChecked(true);
		assertEquals(4, bitrate.getMax());
		// The frame rate of 12 set above shows as progress 11.
		assertEquals(11, ((SeekBar) a.findViewById(R.id.sbFps)).getProgress());
		((RadioButton) a.findViewById(R.id.raFHD)).setChecked(true);
		assertEquals(5, bitrate.getMax());
	}

	@Test
	public void cameraSettingsRoundTrip() {
		Context ctx = RuntimeEnvironment.getApplication();
		Camera c = new Camera();
		c.useMotionAlarm = true;
		c.recording_resolution = 3;
		c.powerfreq = 50;
		c.privacy = true;
		c.useAudio = false;
		SetupActivity.setCameraInfo(ctx, c);
		Camera back = SetupActivity.getCameraInfo(ctx, new Camera());
		assertTrue(back.useMotionAlarm);
		assertEquals(3, back.recording_resolution);
		assertEquals(50, back.powerfreq);
		assertTrue(back.privacy);
		assertFalse(back.useAudio);
		// rotation was never set, so it must come back false.
		assertFalse(back.rotation);
	}
}
