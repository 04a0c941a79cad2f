/*
 * Builds a seven-column month calendar out of TextViews inside the given LinearLayout and fills in
 * days, mark colours, and year and month labels. initCalendar creates the cells, so days appear
 * only once it has run. setYearMonth works out which cell holds day 1, repaints through
 * applyMarkday and calls onSelectMonth; that hook, like onSelectDay, does nothing unless
 * overridden. The button and cell listeners share mYear and mMonth.
 */
package com.garlerel.homeye;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashSet;

/**
 * A month grid (a row of weekday names, then six weeks) built into the LinearLayout it is given.
 * Days are marked as YYMMDD numbers; onSelectMonth runs on every month change and onSelectDay on
 * a tap on a day.
 */
public class gsCalendar {
	public static class gsCalendarColorParam {
		public int m_cellColor, m_textColor, m_saturdayTextColor, m_lineColor, m_topCellColor, m_topTextColor,
				m_topSundayTextColor, m_topSaturdayTextColor, m_markDayCellColor;
	}

	static final String[] WEEKDAYS = { "S", "M", "T", "W", "T", "F", "S" };
	final Context mContext;
	final LinearLayout mLayout;
	gsCalendarColorParam mColors = new gsCalendarColorParam();
	float mTextSize = 14;
	int mWidth, mHeight, mTopCellHeight;
	TextView[] mTargets = new TextView[0];
	/**
	 * Six weeks of seven days, indexed row*7+column with Sunday first.
	 */
	final TextView[] mCells = new TextView[42];
	final HashSet<Integer> mMarks = new HashSet<Integer>();
	/**
	 * mMonth runs 1..12; mFirstCell is the column of day 1, with 0 for Sunday.
	 */
	int mYear, mMonth, mFirstCell;

	public gsCalendar(Context context, LinearLayout layout) {
		mContext = context;
		mLayout = layout;
	}

	public void setColorParam(gsCalendarColorParam param, boolean isTablet) {
		mColors = param;
		mTextSize = isTablet ? 20 : 14;
	}

	public void setBackground(Drawable d) {
		mLayout.setBackground(d);
	}

	public void setCalendarSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public void setTopCellSize(int height) {
		mTopCellHeight = height;
	}

	/** Entries 0 and 1 step the year back and on, 2 and 3 the month; null entries are skipped. */
	public void setControl(Button[] buttons) {
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i] == null)
				continue;
			// Index 0 gives -12 months, 1 gives +12, 2 gives -1 and 3 gives +1.
			final int step = (i % 2 == 0 ? -1 : 1) * (i < 2 ? 12 : 1);
			buttons[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Counts months from year 0 so carries work: year 2024, month 1 with step -1
					// gives 24287, which is year 2023, month 12.
					int m = mYear * 12 + mMonth - 1 + step;
					setYearMonth(m / 12, m % 12 + 1);
				}
			});
		}
	}

	/** Entry 0 shows the year, 1 the month; null entries are skipped. */
	public void setViewTarget(TextView[] targets) {
		mTargets = targets;
	}

	public void initCalendar() {
		mLayout.removeAllViews();
		mLayout.setOrientation(LinearLayout.VERTICAL);
		mLayout.setBackgroundColor(mColors.m_lineColor);
		// The six week rows share the height left under the header row, at least 1 pixel each.
		int cellHeight = Math.max((mHeight - mTopCellHeight) / 6, 1);
		for (int row = -1; row < 6; row++) {
			LinearLayout line = new LinearLayout(mContext);
			mLayout.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					row < 0 ? mTopCellHeight : cellHeight));
			for (int col = 0; col < 7; col++) {
				TextView tv = new TextView(mContext);
				tv.setGravity(Gravity.CENTER);
				tv.setTextSize(mTextSize);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
				// The 1-pixel gaps let the layout's line colour show through as grid lines.
				lp.setMargins(1, 1, 0, 0);
				line.addView(tv, lp);
				// Row -1 is the weekday header, which gets no cell slot or click handler.
				if (row < 0) {
					tv.setText(WEEKDAYS[col]);
					tv.setBackgroundColor(mColors.m_topCellColor);
					tv.setTextColor(col == 0 ? mColors.m_topSundayTextColor
							: col == 6 ? mColors.m_topSaturdayTextColor : mColors.m_topTextColor);
					continue;
				}
				final int cell = row * 7 + col;
				mCells[cell] = tv;
				tv.setTextColor(col == 6 ? mColors.m_saturdayTextColor : mColors.m_textColor);
				tv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Taps on blank cells before day 1 or after the last day are ignored.
						int day = cell - mFirstCell + 1;
						if (day >= 1 && day <= daysInMonth())
							onSelectDay(mYear, mMonth, day);
					}
				});
			}
		}
	}

	int daysInMonth() {
		Calendar c = Calendar.getInstance();
		// Calendar months are 0-based, hence the -1.
		c.set(mYear, mMonth - 1, 1);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	public void setYearMonth(int year, int month) {
		mYear = year;
		mMonth = month;
		Calendar c = Calendar.getInstance();
		c.set(year, month - 1, 1);
		// Sunday gives 0 and Saturday 6; a month starting on Wednesday puts day 1 in cell 3 and
		// day 30 in cell 32.
		mFirstCell = c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		if (mTargets.length > 0 && mTargets[0] != null)
			mTargets[0].setText(String.valueOf(year));
		if (mTargets.length > 1 && mTargets[1] != null)
			mTargets[1].setText(String.format("%02d", month));
		applyMarkday();
		onSelectMonth(year, month);
	}

	public int getYear() {
		return mYear;
	}

	public int getMonth() {
		return mMonth;
	}

	public void clearMarkDay() {
		mMarks.clear();
	}

	public void addMarkDay(int yymmdd) {
		mMarks.add(yymmdd);
	}

	/** Redraws the month's days, marked ones on the mark colour. */
	public void applyMarkday() {
		// Cells outside the month get empty text and the plain cell colour, so the previous
		// month's days do not linger.
		int days = daysInMonth();
		for (int cell = 0; cell < mCells.length; cell++) {
			if (mCells[cell] == null)
				continue;
			int day = cell - mFirstCell + 1;
			boolean in = day >= 1 && day <= days;
			mCells[cell].setText(in ? String.valueOf(day) : "");
			mCells[cell].setBackgroundColor(in && IsMarkDay(mYear, mMonth, day) ? mColors.m_markDayCellColor
					: mColors.m_cellColor);
		}
	}

	public boolean IsMarkDay(int year, int month, int day) {
		// Year 2031, month 11, day 9 looks up 311109.
		return mMarks.contains((year % 100) * 10000 + month * 100 + day);
	}

	/**
	 * Empty hooks for subclasses to override.
	 */
	public void onSelectMonth(int year, int month) {
	}

	public void onSelectDay(int year, int month, int day) {
	}
}
