/*
 * Draws a small month grid for the alarm's month: four, five or six week rows, shaded cells for
 * days outside the month, the short month name, a today marker and a ring on the alarm day.
 * setAlarmTime stores the alarm, places its row and column, and runs init the first time. init,
 * also run by refresh, derives the grid shape and today's position from the alarm's month and the
 * current date. onDraw picks a layout from rowCount, and update recolours the alarm ring through a
 * paint shared via ClockDrawer.
 */
package com.melretia.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.RemoteViews;

import com.evvivio.util.RecurrenceUtils;
import com.melretia.DebugUtils;
import com.melretia.model.ThemeLoader;

import org.joda.time.DateTime;

@RemoteViews.RemoteView
public class WidgetCalendarIcon extends TimeWidgetBase {
	
	private static final String TAG11 = WidgetCalendarIcon.class.getSimpleName();
	private int daysInFirstWeek;
	private int firstDayColumn;
	private int daysInMonth;
	private int firstWeek;
	private int lastWeek;
	private int todayWeek;
	private int todayRow;
	private int currentRow;
	private int todayColumn;
	private int rowCount;
	private String label;
	String monthLabel = null;
	private int alarmColumn = 5;
	/**
	 * Row -2 puts the alarm ring one and a half rows above the grid until setAlarmTime runs.
	 */
	private int alarmRow = -2; // not set
	private DateTime alarmTime = null;
	private int alarmDayIndex;
	@SuppressWarnings("unused")
	private int alarmDay = 0;
	
	
	public WidgetCalendarIcon(Context context) {
		this(context, null);
	}
	
	public WidgetCalendarIcon(Context context,
			AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public WidgetCalendarIcon(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (needsLayout) {
			needsLayout = false;
		}
		// More than five rows uses the six-row layout and exactly five the five-row one; anything
		// else, including 0 before init, uses four rows.
		if (rowCount > 5) {
			drawSixRows(canvas, size);
		} else if (rowCount > 4) {
			drawFiveRows(canvas, size);
		} else {
			drawFourRows(canvas, size);
		}
	}
	protected void drawFourRows(Canvas canvas, Point sz) {
		float tightness = 0.9f;
		// Shrinks the drawing to 90% and shifts it inward, leaving a margin around the grid.
		canvas.scale(tightness, tightness);
		ClockDrawer.translateScaled(canvas, 0.05f, 0.05f, sz);
		
		int w = 1;
		int h = 1;

		float boxHeight = h / (float)4;

		ClockDrawer.drawScaledRect(canvas, 0, 0, w, h, 0, ClockDrawer.overlayPaint, sz);

		for (int month=1; month < 4; month += 1) {
			ClockDrawer.drawScaledLine(canvas, 0, month*boxHeight, w, month*boxHeight,
					ClockDrawer.thinLinePaint, sz);
		}

		float boxWidth = w / (float)7;
		for (int vmonth=1; vmonth < 7; vmonth += 1) {
			ClockDrawer.drawScaledLine(canvas, vmonth*boxWidth,
					0, vmonth*boxWidth, h,
					ClockDrawer.thinLinePaint, sz);
		}
		
		// Shades the top-row cells before day 1, starting from the left.
		for (int x=0; x < daysInFirstWeek; x += 1) {
			ClockDrawer.drawScaledRect(canvas, x*boxWidth,
					0, (x+1)*boxWidth, boxHeight,
					0, ClockDrawer.handlePaint, sz);
		}
		
		// Shades the last-row cells after the month's final day, columns firstDayColumn+1 to 6;
		// here each spans from 0.8 down to the bottom edge.
		for (int y=firstDayColumn+1; y < 7; y += 1) {
			ClockDrawer.drawScaledRect(canvas, y*boxWidth,
					0.8f,
					(y+1)*boxWidth,
					1, 0, ClockDrawer.handlePaint, sz);
		}
		
		ClockDrawer.drawAlignedText(canvas, 0.5f, 0.66f, monthLabel, 0.5f, ClockDrawer.blackPaint, sz);
		
		drawTodayMarker(canvas, sz, boxHeight);
		// Ring at the centre of the alarm's cell: the column times one seventh across, the row
		// times the row height down.
		ClockDrawer.drawScaledCircle(canvas, (alarmColumn+0.5f)*boxWidth, (alarmRow*boxHeight)+boxHeight*0.5f, (1/7f)*0.3f, ClockDrawer.whiteStrokePaint, sz);
	}
	
	protected void drawFiveRows(Canvas canvas, Point sz) {
		float tightness = 0.9f;
		canvas.scale(tightness, tightness);
		ClockDrawer.translateScaled(canvas, 0.05f, 0.05f, sz);
		
		int w = 1;
		int h = 1;

		float boxHeight = h / (float)5;

		ClockDrawer.drawScaledRect(canvas, 0, 0, w, h, 0, ClockDrawer.overlayPaint, sz);

		for (int month=1; month < 5; month += 1) {
			ClockDrawer.drawScaledLine(canvas, 0, month*boxHeight, w,
					month*boxHeight, ClockDrawer.thinLinePaint, sz);
		}

		float boxWidth = w / (float)7;
		for (int vmonth=1; vmonth < 7; vmonth += 1) {
			ClockDrawer.drawScaledLine(canvas, vmonth*boxWidth,
					0, vmonth*boxWidth, h, ClockDrawer.thinLinePaint, sz);
		}

		for (int x=0; x < daysInFirstWeek; x += 1) {
			ClockDrawer.drawScaledRect(canvas,
					x*boxWidth,
					0,
					(x+1)*boxWidth,
					boxHeight,
					0, ClockDrawer.handlePaint, sz);
		}
		
		for (int y=firstDayColumn+1; y < 7; y += 1) {
			ClockDrawer.drawScaledRect(canvas, y*boxWidth,
					0.8f,
					(y+1)*boxWidth,
					1,
					0, ClockDrawer.handlePaint, sz);
			
		}

		
		ClockDrawer.drawAlignedText(canvas, 0.5f, 0.66f, monthLabel, 0.5f, ClockDrawer.blackPaint, sz);
		
		drawTodayMarker(canvas, sz, boxHeight);
		ClockDrawer.drawScaledCircle(canvas, (alarmColumn+0.5f)*boxWidth, (alarmRow*boxHeight)+boxHeight*0.5f, (1/7f)*0.3f, ClockDrawer.whiteStrokePaint, sz);
	}
	
	
	/**
	 * Draws today inside the grid when its week lies between firstWeek and lastWeek. Otherwise it
	 * draws a filled dot at the top-left corner when todayWeek is at most lastWeek, or a smaller
	 * badge at the bottom-right when it is at least firstWeek.
	 */
	private void drawTodayMarker(Canvas canvas, Point sz,
                                 float boxHeight) {
		float todayY;
		float todayX;
		if (todayWeek>=firstWeek && todayWeek <= lastWeek) {
			todayY = (this.todayRow*boxHeight)+boxHeight*0.5f;
			todayX = (this.todayColumn+0.5f)*(1/7f);
			ClockDrawer.drawScaledCircle(canvas, todayX, todayY, (1/7f)*0.4f, ClockDrawer.flatFillPaint, sz);
		} else if (todayWeek<=lastWeek) {
			todayY = 0;
			todayX = 0;
			ClockDrawer.drawScaledCircle(canvas, todayX, todayY, (1/7f)*0.4f, ClockDrawer.flatFillPaint, sz);
		} else if (todayWeek >= firstWeek){
			todayY = 1f;
			todayX = 1f;
			ClockDrawer.drawScaledCircle(canvas, todayX, todayY, (1/7f)*0.3f, ClockDrawer.badgePaint, sz);
		}
	}
	
	protected void drawSixRows(Canvas canvas, Point sz) {
		float tightness = 0.9f;
		canvas.scale(tightness, tightness);
		ClockDrawer.translateScaled(canvas, 0.05f, 0.05f, sz);
		
		int w = 1;
		int h = 1;

		float boxHeight = h / (float)6;

		ClockDrawer.drawScaledRect(canvas, 0, 0, w, h, 0, ClockDrawer.overlayPaint, sz);

		for (int month=1; month < 6; month += 1) {
			ClockDrawer.drawScaledLine(canvas, 0, month*boxHeight, w, month*boxHeight,
					ClockDrawer.thinLinePaint, sz);
		}

		float boxWidth = w / (float)7;
		for (int vmonth=1; vmonth < 7; vmonth += 1) {
			ClockDrawer.drawScaledLine(canvas, vmonth*boxWidth, 0, vmonth*boxWidth, h, ClockDrawer.thinLinePaint, sz);
		}

		ClockDrawer.drawAlignedText(canvas, 0.5f, 0.66f, monthLabel, 0.5f, ClockDrawer.blackPaint, sz);

		for (int x=0; x < daysInFirstWeek; x += 1) {
			// Each shaded cell extends 0.01 past its right edge.
			ClockDrawer.drawScaledRect(canvas, x*boxWidth,
					0, (x+1)*boxWidth + 0.01f,
					boxHeight,
					0, ClockDrawer.handlePaint, sz);
		}
		
		for (int y=firstDayColumn+1; y < 7; y += 1) {
			// With six rows the trailing cells fill exactly the sixth row, starting at
			// 5*boxHeight.
			ClockDrawer.drawScaledRect(canvas, y*boxWidth,
					5*boxHeight,
					(y+1)*boxWidth + 0.01f,
					1+0.01f, 0, ClockDrawer.handlePaint, sz);
			
			
		}

		drawTodayMarker(canvas, sz, boxHeight);
		ClockDrawer.drawScaledCircle(canvas, (alarmColumn+0.5f)*boxWidth,
				(alarmRow*boxHeight)+boxHeight*0.5f, (1/7f)*0.3f,
				ClockDrawer.whiteStrokePaint, sz);
				
	}


	
	@Override
	public void setAlarmTime(DateTime dt) {
		alarmTime = dt;

		alarmRow = RecurrenceUtils.getWeekIndexInMonth(dt, ThemeLoader.firstDayOfWeek);

		// Joda numbers Monday 1 to Sunday 7, so % 7 puts Sunday in column 0 and Saturday in 6,
		// whatever ThemeLoader.firstDayOfWeek is.
		alarmColumn = (dt.getDayOfWeek()) % 7;

		int alarmWeek = RecurrenceUtils.getWeekIndexFromEnd(dt, ThemeLoader.firstDayOfWeek);

		// lastWeek is still 0 before the first init; alarmTime is already assigned above, which
		// init requires.
		if (lastWeek == 0) {
			init();
		}
		// When the alarm falls in the month's last week, its row becomes the last day's week index
		// from init.
		if (alarmWeek == lastWeek) {
			label = "(a) " + alarmWeek + "==" + lastWeek;
			alarmRow = alarmDayIndex;
		} else if (dt.getYear() != DateTime.now().getYear()) {
			alarmDay = dt.getYear();
			label = "(b) " + alarmWeek + "!=" + lastWeek;
		} else if (dt.getMonthOfYear() != DateTime.now().getMonthOfYear()) {
			monthLabel = dt.monthOfYear().getAsShortText();
			label = "(c) " + alarmWeek + "!=" + lastWeek;
		} else {
			label = "(wtf) " + alarmWeek + "!=" + lastWeek + "  dow=" + todayColumn;
		}
		// onDraw clears this again on the next draw.
		needsLayout = true;
	}

	@Override
	public void update(boolean isFuture, boolean expired) {
		if (expired) {
			// This changes a paint shared through ClockDrawer, so every view drawing with
			// whiteStrokePaint becomes red or white.
			ClockDrawer.whiteStrokePaint.setColor(Color.RED);
		} else {
			ClockDrawer.whiteStrokePaint.setColor(Color.WHITE);
		}
	}

	@Override
	public void refresh() {
		init();
	}

	@Override
	void init() {

		// The grid follows the alarm's month; only todayColumn, todayWeek and todayRow come from
		// the current date.
		final DateTime today = DateTime.now();

        DebugUtils.assertWithMessage(alarmTime != null, "%s", this);

		final DateTime calendarStart = new DateTime(alarmTime);
		
		todayColumn = (today.getDayOfWeek()) % 7;
		daysInMonth = calendarStart.dayOfMonth().getMaximumValue();
		daysInFirstWeek = RecurrenceUtils.daysBetweenWeekdays(calendarStart.withDayOfMonth(1)
				.getDayOfWeek(), ThemeLoader.firstDayOfWeek);

		DebugUtils.assertCondition( daysInFirstWeek == RecurrenceUtils.daysBetweenWeekdays(calendarStart.dayOfMonth().withMinimumValue()
				.getDayOfWeek(), ThemeLoader.firstDayOfWeek) );
		
		DateTime lastDayOfMonth = calendarStart.withDayOfMonth(daysInMonth);
		firstDayColumn = RecurrenceUtils.daysBetweenWeekdays(lastDayOfMonth.getDayOfWeek(), ThemeLoader.firstDayOfWeek);

		alarmDayIndex = RecurrenceUtils.getWeekIndexInMonth(lastDayOfMonth, ThemeLoader.firstDayOfWeek);
		lastWeek =  RecurrenceUtils.getWeekIndexFromEnd(lastDayOfMonth, ThemeLoader.firstDayOfWeek);

		// Example: a 30-day month with daysInFirstWeek 3 and firstDayColumn 4 has 4 days in the
		// first row and 5 in the last. That leaves 21 days, or 3 middle weeks, so rowCount is
		// 1+3+1 = 5.
		int firstWeekDays = 7 - daysInFirstWeek;
		int lastWeekDays = firstDayColumn + 1;
		int remainingDays = daysInMonth - firstWeekDays - lastWeekDays;
		int middleWeeks = remainingDays / 7;

		int nextMonthRow = lastWeekDays > 0 ? 1 : 0;
		int thisMonthRow = firstWeekDays > 0 ? 1 : 0;
		
		
		rowCount = thisMonthRow + middleWeeks + nextMonthRow;
		
		firstWeek = RecurrenceUtils.getWeekIndexFromEnd(calendarStart.withDayOfMonth(1), ThemeLoader.firstDayOfWeek);
		todayWeek = RecurrenceUtils.getWeekIndexFromEnd(today, ThemeLoader.firstDayOfWeek);
		currentRow = RecurrenceUtils.getWeekIndexInMonth(calendarStart, ThemeLoader.firstDayOfWeek);

		// "MMM" is the Joda pattern for the short month name.
		monthLabel = calendarStart.toString("MMM");

		// Out-of-range rows are folded into the grid: a negative row becomes the last row, and a
		// larger one is taken modulo rowCount-1, so 6 with five rows gives 6 % 4 = 2.
		if (currentRow < 0) {
			currentRow = rowCount-1;
		} else if (currentRow > rowCount-1) {
			currentRow %= rowCount - 1;
        }
		
		todayRow = RecurrenceUtils.getWeekIndexInMonth(today, ThemeLoader.firstDayOfWeek);

		if (todayRow < 0) {
			todayRow = rowCount-1;
		} else if (todayRow > rowCount-1) {
			todayRow %= rowCount - 1;
        }

        DebugUtils.assertWithMessage(currentRow >= 0, "%s", currentRow);
        DebugUtils.assertWithMessage(currentRow <= 6, "%s", currentRow);
	}
}
