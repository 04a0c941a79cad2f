/*
 * Robolectric tests that drive the playback screen the way a user reaches it: main list, then live
 * view, then playback, which opens the calendar first. openCamera registers a ShadowC2CHandle
 * device and records it in d, while openNvr starts a StubWebServer and keeps it in web; both end
 * in open, which stores the playback activity in pb. pickFirst returns day 1 from the calendar to
 * pb and waits for its timeline. Each test then works the controls and checks the command strings
 * in d.received, or the requests and logins the web server saw. stopWeb shuts the server down
 * after each test.
 */
package com.garlerel.homeye;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.garlerel.stubs.ShadowC2CHandle;
import com.garlerel.stubs.StubWebServer;

import java.io.File;
import java.time.Duration;
import java.time.LocalDate;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes drawing into surfaces and bitmaps really run, which the frame,
 * snapshot and timeline checks need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackActivityTest extends AppTestBase {
	/**
	 * Every expected date string is built from this one value; the tests count on the stub having
	 * recordings on day 1 of this month and day 28 of the previous month.
	 */
	static final LocalDate TODAY = LocalDate.now();
	/**
	 * Set only by openCamera; NVR tests leave it null, so last() works only in camera tests.
	 */
	ShadowC2CHandle.Device d;
	/**
	 * Set only by openNvr and stopped in stopWeb.
	 */
	StubWebServer web;
	/**
	 * The playback activity under test, set in open before the calendar it starts is returned.
	 */
	PlaybackActivity pb;

	/**
	 * Runs after every test; web stays null in camera tests, hence the check.
	 */
	@After
	public void stopWeb() {
		if (web != null)
			web.stop();
	}

	/**
	 * Advances the main looper's clock by ms and runs the tasks that fall due, without waiting
	 * that long in real time.
	 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Main -> live -> playback of a camera with an SD card; the calendar opens first. */
	CalendarActivity openCamera() throws Exception {
		// The device answers with password "admin" and records every command it receives in
		// received.
		d = ShadowC2CHandle.addDevice(UID, "admin");
		MainActivity main = LiveActivityTest.main(LiveActivityTest.cam("Front", UID));
		return open(main);
	}

	CalendarActivity openNvr() throws Exception {
		web = new StubWebServer("admin", "1111", 2);
		MainActivity main = LiveActivityTest.main(LiveActivityTest.nvr(web, 1));
		return open(main);
	}

	/**
	 * The playback button is pressed only once the live camera is connected and either has
	 * deviceType 1 or reports storage. Pressing it must finish the live screen and start playback
	 * with an intent. That intent is passed through marshal before it builds the activity.
	 */
	CalendarActivity open(MainActivity main) throws Exception {
		LiveActivity live = LiveActivityTest.live(main, 0);
		waitUntil(() -> live.mCurCamera.connected && (live.mCurCamera.deviceType == 1 || live.mCurCamera.useStorage));
		live.findViewById(R.id.btnPlayback).performClick();
		assertTrue(live.isFinishing());
		Intent i = shadowOf(live).getNextStartedActivity();
		close(live);
		pb = Robolectric.buildActivity(PlaybackActivity.class, marshal(i)).setup().get();
		// Gives the video view a surface so decoded frames can be drawn.
		LiveActivityTest.makeSurface(pb.findViewById(R.id.imageVideo));
		// Playback opens the calendar at once; the caller picks a day in it.
		return next(pb, CalendarActivity.class);
	}

	/**
	 * Day d of the shown month sits d - 1 cells after mFirstCell. If the month starts in cell 3,
	 * for example, day 28 is cell 30.
	 */
	static View cell(CalendarActivity cal, int day) {
		return cal.m_cal.mCells[cal.m_cal.mFirstCell + day - 1];
	}

	/** Picks day 1 of this month, which has recordings, and waits for its timeline. */
	void pickFirst(CalendarActivity cal) throws Exception {
		// The click is ignored until the month's marks arrive, so the test waits for day 1 to be
		// marked.
		waitUntil(() -> cal.m_cal.IsMarkDay(TODAY.getYear(), TODAY.getMonthValue(), 1));
		cell(cal, 1).performClick();
		// A short idle lets the calendar finish the click and set its result before returnResult
		// hands that result to playback.
		idle(10);
		returnResult(pb, cal);
		// The day is ready once the timeline rests on 480 minutes (08:00), the first recorded
		// minute, and the progress display is gone.
		waitUntil(() -> pb.viewTimeLine.getTime() == 8 * 60 && !pb.m_bShowProgress);
		idle(600);
	}

	String last() throws Exception {
		// Gives commands still in flight 200 ms of real time to be recorded before the newest one
		// is read. It throws if nothing has been received.
		Thread.sleep(200);
		return d.received.get(d.received.size() - 1);
	}

	@Test
	public void calendarMarksDaysAndPicksOnlyMarkedOnes() throws Exception {
		CalendarActivity cal = openCamera();
		waitUntil(() -> cal.m_cal.IsMarkDay(TODAY.getYear(), TODAY.getMonthValue(), 1));
		assertTrue(d.received.contains(String.format("0002:month=%04d-%02d-00", TODAY.getYear(), TODAY.getMonthValue())));
		assertFalse(cal.m_cal.IsMarkDay(TODAY.getYear(), TODAY.getMonthValue(), 2));
		cell(cal, 2).performClick();
		idle(10);
		assertFalse(cal.isFinishing());

		LocalDate prev = TODAY.minusMonths(1);
		cal.findViewById(R.id.btnPrevMonth).performClick();
		// minusMonths wraps January to December of the year before, and the calendar must agree.
		assertEquals(prev.getMonthValue(), cal.m_cal.getMonth());
		waitUntil(() -> cal.m_cal.IsMarkDay(prev.getYear(), prev.getMonthValue(), 28));
		cell(cal, 28).performClick();
		idle(10);
		assertTrue(cal.isFinishing());
		assertEquals(String.format("%04d%02d28", prev.getYear(), prev.getMonthValue()),
				shadowOf(cal).getResultIntent().getStringExtra("Date"));
	}

	@Test
	public void backWithNoDayClosesPlayback() throws Exception {
		CalendarActivity cal = openCamera();
		cal.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		returnResult(pb, cal);
		assertTrue(pb.isFinishing());
	}

	@Test
	public void dayTimelineAndSpan() throws Exception {
		CalendarActivity cal = openCamera();
		pickFirst(cal);
		assertTrue(d.received.contains(String.format("0002:day=%04d-%02d-01", TODAY.getYear(), TODAY.getMonthValue())));
		byte[] minutes = pb.viewTimeLine.GetDayMinutes();
		assertEquals(1, minutes[8 * 60]);
		assertEquals(0, minutes[9 * 60]);
		assertEquals(1, minutes[13 * 60 + 59]);
		Button span = pb.findViewById(R.id.btnAMPM);
		int before = pb.viewTimeLine.getTimeRange();
		span.performClick();
		assertEquals(pb.viewTimeLine.getTimeRange() + "H", span.getText().toString());
		assertTrue(before != pb.viewTimeLine.getTimeRange());
	}

	@Test
	public void playShowsTimedFramesAndPauses() throws Exception {
		CalendarActivity cal = openCamera();
		pickFirst(cal);
		pb.findViewById(R.id.mediaPlay).performClick();
		assertTrue(d.received.toString(), d.received.contains(String.format("0002:read=%04d-%02d-01 08:00:00", TODAY.getYear(), TODAY.getMonthValue())));
		assertTrue(d.received.contains("0002:videoplay"));
		waitUntil(() -> pb.mCamera.strTime != null && pb.mCamera.strTime.contains("08:00:0"));
		String first = pb.mCamera.strTime;
		waitUntil(() -> !first.equals(pb.mCamera.strTime));
		idle(600);
		pb.findViewById(R.id.mediaPlay).performClick();
		assertEquals("0002:audiopause", last());
		assertTrue(d.received.contains("0002:videopause"));
	}

	@Test
	public void calendarStopsPlayAndPlayStartsAgain() throws Exception {
		pickFirst(openCamera());
		pb.findViewById(R.id.mediaPlay).performClick();
		waitUntil(() -> pb.mCamera.strTime != null && !pb.m_bShowProgress);
		idle(600);
		pb.findViewById(R.id.btnCalendar).performClick();
		pickFirst(next(pb, CalendarActivity.class));
		assertEquals(R.drawable.pc_play_on, LiveActivityTest.resId(pb.findViewById(R.id.mediaPlay)));
		pb.findViewById(R.id.mediaPlay).performClick();
		assertEquals("0002:audioplay", last());
	}

	@Test
	public void timeDialogAndDragSeekToARecordedMinute() throws Exception {
		CalendarActivity cal = openCamera();
		pickFirst(cal);
		pb.findViewById(R.id.buttonTime).performClick();
		TimePickerDialog dlg = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dlg.updateTime(10, 0);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		assertEquals(13 * 60, pb.viewTimeLine.getTime());
		assertEquals(String.format("0002:read=%04d-%02d-01 13:00:00", TODAY.getYear(), TODAY.getMonthValue()), last());

		// Dragging the timeline right goes back in time: from 13:00 to before 8:30, and lifting
		// plays from the next recorded minute.
		TimeLineView tl = pb.viewTimeLine;
		// far is the display distance of 24 hours. A move right by seven eighths of it, 21 hours'
		// worth, carries 13:00 past the start of the day. The test therefore only requires a time
		// from 08:00 up to 08:30.
		int y = tl.rectAxis.centerY(), x = tl.rectAxis.left + 2, far = tl.RealTimeToDispTime(24 * 60);
		// The drag starts only after the seek's progress display is gone and another 600 ms have
		// passed.
		waitUntil(() -> !pb.m_bShowProgress);
		idle(600);
		long t = SystemClock.uptimeMillis();
		tl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		tl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + far * 7 / 8, y, 0));
		tl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + far * 7 / 8, y, 0));
		assertTrue("at " + pb.viewTimeLine.getTime(), pb.viewTimeLine.getTime() >= 8 * 60 && pb.viewTimeLine.getTime() < 8 * 60 + 30);
		assertTrue(last(), last().startsWith(String.format("0002:read=%04d-%02d-01 08:", TODAY.getYear(), TODAY.getMonthValue())));
	}

	@Test
	public void fastForwardAndRewindShowTheSpeed() throws Exception {
		CalendarActivity cal = openCamera();
		pickFirst(cal);
		pb.findViewById(R.id.mediaPlay).performClick();
		waitUntil(() -> pb.mCamera.strTime != null && !pb.m_bShowProgress);
		idle(600);
		pb.findViewById(R.id.mediaFF).performClick();
		waitUntil(() -> pb.mPlaySpeed == 2 && pb.mCamera.strTime.endsWith(">") && !pb.m_bShowProgress);
		assertTrue(d.received.contains("0002:fastforward"));
		idle(600);
		pb.findViewById(R.id.mediaRew).performClick();
		assertEquals("0002:rewind", last());
		waitUntil(() -> pb.mCamera.strTime.endsWith("<"));
	}

	@Test
	public void soundSnapshotControlsAndHome() throws Exception {
		// External storage is mounted so the snapshot can be written under Homeye. Exactly one
		// file must appear there, along with a toast that starts with the save path message.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CalendarActivity cal = openCamera();
		pickFirst(cal);
		pb.findViewById(R.id.mediaPlay).performClick();
		waitUntil(() -> pb.mCamera.bmVideo != null && !pb.m_bShowProgress);
		Button audio = pb.findViewById(R.id.btnAudio);
		boolean on = pb.m_bEnableAudio;
		audio.performClick();
		// The speaker icon flips from whatever state it had before the click, and the button
		// carries no text.
		assertEquals(on ? R.drawable.btn_speaker_mute : R.drawable.btn_speaker_on, LiveActivityTest.resId(audio));
		assertEquals("", audio.getText().toString());
		pb.findViewById(R.id.btnCapture).performClick();
		assertEquals(1, new File(Environment.getExternalStorageDirectory(), "Homeye").listFiles().length);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(pb.getString(R.string.MSG_Live_SavePath)));

		long t = SystemClock.uptimeMillis();
		// A touch on the screen itself hides the bottom menu.
		pb.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(View.GONE, pb.findViewById(R.id.llBottomMenu).getVisibility());
		idle(600);
		pb.findViewById(R.id.btnHome).performClick();
		assertTrue(pb.isFinishing());
	}

	@Test
	public void noAnswerClosesAfterThirtySeconds() throws Exception {
		CalendarActivity cal = openCamera();
		pickFirst(cal);
		// The device goes offline and the handle is reset after fast forward is sent, so no answer
		// can come. Idling 33 s of looper time covers the thirty-second wait, and playback must
		// have closed by then.
		d.online = false;
		pb.findViewById(R.id.mediaFF).performClick();
		ShadowC2CHandle.reset();
		idle(33000);
		assertTrue(pb.isFinishing());
	}

	/** A late reply for a month already left keeps the marks of the month shown. */
	@Test
	public void nvrCalendarMarksTheMonthShown() throws Exception {
		CalendarActivity cal = openNvr();
		waitUntil(() -> cal.m_cal.IsMarkDay(TODAY.getYear(), TODAY.getMonthValue(), 1));
		cal.findViewById(R.id.btnNextMonth).performClick();
		cal.findViewById(R.id.btnPrevMonth).performClick();
		// The test waits until the server has taken 62 record queries. It then allows 200 ms of
		// real time and a short idle so that late replies are handled before day 1 is checked.
		waitUntil(() -> web.requests.stream().filter(r -> r.startsWith("POST /goform/frmFlashVideoQuery")).count() == 62);
		Thread.sleep(200);
		idle(10);
		assertTrue(cal.m_cal.IsMarkDay(TODAY.getYear(), TODAY.getMonthValue(), 1));
	}

	@Test
	public void nvrPlaybackAsksAtAnOverlapAndPlays() throws Exception {
		pickFirst(openNvr());
		pb.findViewById(R.id.buttonTime).performClick();
		TimePickerDialog dlg = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dlg.updateTime(13, 30);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		String date = String.format("%04d%02d01", TODAY.getYear(), TODAY.getMonthValue());
		waitUntil(() -> web.logins.contains("1:recording?ch=1&stream=0&start=" + date + "133000&stop=" + date + "143000"));
		waitUntil(() -> PlaybackActivity.m_cameras != null && !PlaybackActivity.m_cameras.isEmpty()
				&& PlaybackActivity.m_cameras.get(0).bmVideo != null);
		// Sound for a channel the list does not hold is dropped.
		pb.cbAudioDataRTSP(9, new byte[320], 320);
	}
}
