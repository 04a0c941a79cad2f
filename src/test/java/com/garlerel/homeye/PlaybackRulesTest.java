/*
 * Checks the calendar grid, the timeline and the NVR day query on their own, without the playback
 * screen. The gsCalendar subclass records the year, month and day its callbacks receive so that
 * clicks and month changes can be asserted. TimeLineView is driven by raw touch events through
 * drag and by its conversion methods.
 */
package com.garlerel.homeye;

import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules playback rests on: the month grid with its marks, and the timeline's span and mapping. */
public class PlaybackRulesTest extends AppTestBase {

	@Test
	public void monthGridAndMarks() {
		// Holds year, month and day as the callbacks last received them.
		final int[] selected = new int[3];
		gsCalendar cal = new gsCalendar(RuntimeEnvironment.getApplication(), new LinearLayout(RuntimeEnvironment.getApplication())) {
			@Override
			public void onSelectMonth(int y, int m) {
				selected[0] = y;
				selected[1] = m;
			}

			@Override
			public void onSelectDay(int y, int m, int d) {
				selected[2] = d;
			}
		};
		Button prev = new Button(RuntimeEnvironment.getApplication()), next = new Button(RuntimeEnvironment.getApplication());
		TextView year = new TextView(RuntimeEnvironment.getApplication()), month = new TextView(RuntimeEnvironment.getApplication());
		// Only slots 2 and 3 (previous and next month) are used, and the year and month labels are
		// the only targets.
		cal.setControl(new Button[] { null, null, prev, next });
		cal.setViewTarget(new TextView[] { year, month, null });
		cal.setCalendarSize(700, 700);
		cal.setTopCellSize(80);
		cal.initCalendar();
		// 1 February 2026 is a Sunday, so it fills cell 0. Cell 27 holds the 28th and the cells
		// after it stay blank.
		cal.setYearMonth(2026, 2);
		assertEquals(0, cal.mFirstCell);
		assertEquals("28", cal.mCells[27].getText().toString());
		assertEquals("", cal.mCells[28].getText().toString());
		assertEquals("02", month.getText().toString());

		// 260214 encodes 2026-02-14. applyMarkday shows the marks in the grid, and a mark counts
		// for its own month only.
		cal.addMarkDay(260214);
		cal.applyMarkday();
		assertTrue(cal.IsMarkDay(2026, 2, 14));
		assertFalse(cal.IsMarkDay(2026, 3, 14));
		// With the month starting at cell 0, cell 13 is day 14. Cell 30 is blank, so clicking it
		// leaves the selected day at 14.
		cal.mCells[13].performClick();
		assertEquals(14, selected[2]);
		cal.mCells[30].performClick();
		assertEquals(14, selected[2]);
		cal.clearMarkDay();
		assertFalse(cal.IsMarkDay(2026, 2, 14));

		cal.setYearMonth(2026, 1);
		// Going back from January 2026 wraps to December 2025 and fires onSelectMonth. 1 December
		// 2025 is a Monday, so it starts in cell 1.
		prev.performClick();
		assertEquals(2025, selected[0]);
		assertEquals(12, selected[1]);
		assertEquals("2025", year.getText().toString());
		assertEquals(1, cal.mFirstCell);
		next.performClick();
		next.performClick();
		assertEquals(2026, cal.getYear());
		assertEquals(2, cal.getMonth());
	}

	/** Playback runs an NVR's day query beside its channel list; the query leaves the channel count. */
	@Test
	public void nvrDayQueryKeepsTheChannelCount() throws Exception {
		// The day query runs against a server while nvrMaxCamera is 2, and afterward the count
		// must still be 2. The server is stopped before the check.
		com.garlerel.stubs.StubWebServer web = new com.garlerel.stubs.StubWebServer("admin", "1111", 2);
		Camera nvr = LiveActivityTest.nvr(web, 1);
		nvr.nvrMaxCamera = 2;
		CameraManager.getInstance(RuntimeEnvironment.getApplication()).getRecordDataInfo(nvr, 2026, 12, 1, new byte[1470]);
		web.stop();
		assertEquals(2, nvr.nvrMaxCamera);
	}

	/**
	 * Presses at x on the axis centre line, moves 40 px left and lifts there, all at time 0.
	 */
	static void drag(TimeLineView tl, int x) {
		int y = tl.rectAxis.centerY();
		tl.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		tl.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x - 40, y, 0));
		tl.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x - 40, y, 0));
	}

	@Test
	public void timelineSpanAndMapping() {
		TimeLineView tl = new TimeLineView(RuntimeEnvironment.getApplication(), 100);
		// With a 6-hour span, 13:45 splits into hour 13 and minute 45.
		tl.setTimeRange(6);
		tl.SetTime(13 * 60 + 45);
		assertEquals(13, tl.getHour());
		assertEquals(45, tl.getMinute());
		// A new bar, and one laid out again for a wider screen, take a drag over their whole
		// width: dragging left moves later in the day.
		int width = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
		// A drag left from mid-screen must land later than 13:45. After a landscape relayout, a
		// drag 20 px from the new right edge must still move the time.
		drag(tl, width / 2);
		assertTrue(tl.getTime() > 13 * 60 + 45);
		RuntimeEnvironment.setQualifiers("+land");
		tl.screenUpdate(100);
		int later = tl.getTime();
		drag(tl, RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels - 20);
		assertTrue(tl.getTime() > later);
		// end is where 24 hours would be drawn. With a 6-hour span it maps back to 360 minutes and
		// half of it to 180, give or take 1 for rounding. With a 2-hour span end maps to 120, and
		// negative offsets map to 0.
		int end = tl.RealTimeToDispTime(24 * 60);
		assertEquals(6 * 60, tl.DispTimeToRealTime(end));
		assertEquals(3 * 60, tl.DispTimeToRealTime(end / 2), 1);
		tl.setTimeRange(2);
		assertEquals(2 * 60, tl.DispTimeToRealTime(end));
		assertEquals(0, tl.DispTimeToRealTime(-5));
		// Minute 600 (10:00) set in the buffer must read back the same.
		byte[] day = new byte[1470];
		day[600] = 1;
		tl.SetDayMinutes(day);
		assertEquals(1, tl.GetDayMinutes()[600]);
	}
}
