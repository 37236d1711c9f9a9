/*
 * Keeps a Calendar on day 1 of the shown month and draws a seven-column grid: a weekday row, then
 * the days of the month placed from the weekday of the 1st, with an accent circle behind any day
 * in signedDays. clickLeftMonth and clickRightMonth move the month, empty signedDays and return
 * the new yyyy-MM label. Callers then pass that month's days to setSignedDays.
 */
package com.selbenia.qq.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * A month grid for the sign-in record: a week-day header and up to six weeks of days. Signed days
 * get a filled circle. Starts on the current month.
 */
public class SignCalendarView extends View {

    private static final String[] WEEK_DAYS = {"日", "一", "二", "三", "四", "五", "六"};
    private static final int ACCENT = Color.parseColor("#4cbfa4");

    /**
     * Stays on day 1, so DAY_OF_WEEK gives the first column and adding months never overflows into
     * a short month.
     */
    private final Calendar month = Calendar.getInstance(Locale.CHINA);
    private List<Integer> signedDays = new ArrayList<Integer>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SignCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        month.set(Calendar.DAY_OF_MONTH, 1);
        textPaint.setTextAlign(Paint.Align.CENTER);
        markPaint.setColor(ACCENT);
    }

    /**
     * The month shown, as "yyyy-MM".
     */
    public String getYearAndMonth() {
        // Calendar months count from 0, hence the + 1: MONTH 2 prints as 03. Locale.US keeps the
        // digits ASCII.
        return String.format(Locale.US, "%04d-%02d", month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1);
    }

    public String clickLeftMonth() {
        return moveMonth(-1);
    }

    public String clickRightMonth() {
        return moveMonth(1);
    }

    private String moveMonth(int amount) {
        month.add(Calendar.MONTH, amount);
        // The old month's marks are dropped, so they never show on the new month before
        // setSignedDays is called.
        signedDays = new ArrayList<Integer>();
        invalidate();
        return getYearAndMonth();
    }

    /**
     * The days of the shown month (1..31) that are signed.
     */
    public void setSignedDays(List<Integer> days) {
        // The list is held as given; it must not be null, since onDraw calls contains on it.
        signedDays = days;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        // A header row plus six weeks of square cells.
        int wanted = width / 7 * 7;
        // Seven rows, the header plus six weeks, of width / 7 each: width 703 gives 100-pixel
        // cells and a height of 700. The height is replaced only when it is unbounded or its bound
        // leaves more room; an EXACTLY height is kept.
        if (mode == MeasureSpec.UNSPECIFIED || (mode == MeasureSpec.AT_MOST && wanted < height)) {
            height = wanted;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellWidth = getWidth() / 7f;
        float cellHeight = getHeight() / 7f;
        // Circle radius and text size are both 40% of the smaller cell side.
        float radius = Math.min(cellWidth, cellHeight) * 0.4f;
        textPaint.setTextSize(Math.min(cellWidth, cellHeight) * 0.4f);
        // Half of descent plus ascent, where ascent is negative; subtracting it from a y puts the
        // text's vertical middle on that y.
        float textOffset = (textPaint.descent() + textPaint.ascent()) / 2;

        textPaint.setColor(Color.parseColor("#999999"));
        for (int i = 0; i < 7; i++) {
            canvas.drawText(WEEK_DAYS[i], cellWidth * i + cellWidth / 2, cellHeight / 2 - textOffset, textPaint);
        }

        // Sunday is column 0, matching WEEK_DAYS: a 1st on a Wednesday (DAY_OF_WEEK 4) gives
        // column 3.
        int firstColumn = month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int day = 1; day <= days; day++) {
            // Example: with column 3, day 10 is cell 12, which is column 12 % 7 = 5 and row 12 / 7
            // + 1 = 2, because row 0 is the header.
            int cell = firstColumn + day - 1;
            float cx = cellWidth * (cell % 7) + cellWidth / 2;
            float cy = cellHeight * (cell / 7 + 1) + cellHeight / 2;
            boolean signed = signedDays.contains(day);
            if (signed) {
                canvas.drawCircle(cx, cy, radius, markPaint);
            }
            // White on the circle, dark grey elsewhere.
            textPaint.setColor(signed ? Color.WHITE : Color.parseColor("#333333"));
            canvas.drawText(String.valueOf(day), cx, cy - textOffset, textPaint);
        }
    }
}
