/*
 * Builds a month grid of seven columns headed by weekday names from Sunday, with blank cells
 * before the 1st. The month shown lives in one Calendar kept on the 1st. A fling moves it, and
 * showMonth refreshes the two labels and hands the month to the adapter, which lists each day as a
 * yyyyMMdd string. The adapter marks each day whose string appears in the preference string it is
 * given, and bolds the current day. notifyDataSetChanged rereads that string; flings reuse the
 * last one read.
 */
package com.cyvitro.girlsecret.ui.widget.diary;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvitro.girlsecret.utils.Pref;

/**
 * The sign-in month calendar. {@link #view} holds the weekday row and the days of the month shown;
 * the days found in the user's "AllSignInData" preference (comma list of yyyyMMdd) are marked as
 * signed. A horizontal fling shows the previous or next month; the year and month labels given to
 * the constructor follow it.
 */
public class BaseCalendar {

    private static final String[] WEEK_DAYS = {"日", "一", "二", "三", "四", "五", "六"};

    public View view;

    private final Context context;
    private final TextView tvYear;
    private final TextView tvMonth;
    private final DayAdapter adapter = new DayAdapter();
    /**
     * Pinned to the 1st by the constructor, so adding months never clamps the day and DAY_OF_WEEK
     * gives the weekday of the first day.
     */
    private final Calendar shown = Calendar.getInstance();
    /**
     * Cached copy of the preference string; only notifyDataSetChanged refreshes it.
     */
    private String signedDays = "";

    public BaseCalendar(Context context, TextView tvYear, TextView tvMonth) {
        this.context = context;
        this.tvYear = tvYear;
        this.tvMonth = tvMonth;
        shown.set(Calendar.DAY_OF_MONTH, 1);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout weekRow = new LinearLayout(context);
        for (String day : WEEK_DAYS) {
            TextView tv = new TextView(context);
            tv.setText(day);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(0xff999999);
            weekRow.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(weekRow);

        GridView grid = new GridView(context);
        grid.setNumColumns(7);
        grid.setAdapter(adapter);
        final GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Ignores flings with no start event and flings more vertical than horizontal.
                if (e1 == null || Math.abs(velocityX) < Math.abs(velocityY)) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                // dp(40) is the shortest horizontal travel that counts; at density 1.5 it is 60
                // px.
                if (Math.abs(dx) < dp(40)) {
                    return false;
                }
                // A finger moving left (dx < 0) shows the next month; moving right shows the
                // previous one.
                shown.add(Calendar.MONTH, dx < 0 ? 1 : -1);
                showMonth();
                return true;
            }
        });
        grid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns the detector's result, so events it doesn't claim still reach the grid's
                // own handling.
                return detector.onTouchEvent(event);
            }
        });
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        view = root;

        // Fills the labels and grid once at construction, so the view is usable right away.
        notifyDataSetChanged();
    }

    /** Reads the signed days again and redraws the month shown. */
    public void notifyDataSetChanged() {
        signedDays = Pref.getUser().getString("AllSignInData", "");
        showMonth();
    }

    private void showMonth() {
        tvYear.setText(shown.get(Calendar.YEAR) + "年");
        tvMonth.setText((shown.get(Calendar.MONTH) + 1) + "月");
        adapter.setMonth((Calendar) shown.clone());
    }

    private int dp(int value) {
        // Rounds to the nearest pixel by adding 0.5 before truncating.
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private class DayAdapter extends BaseAdapter {

        /** yyyyMMdd of each cell; null for the blank cells before the 1st. */
        private final List<String> days = new ArrayList<String>();
        private String today;

        void setMonth(Calendar first) {
            days.clear();
            // One blank per weekday before the 1st, since columns start on Sunday: a month
            // starting on Wednesday (DAY_OF_WEEK 4, SUNDAY 1) gets 3 blanks.
            int blanks = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
            for (int i = 0; i < blanks; i++) {
                days.add(null);
            }
            // getActualMaximum gives the real month length, 28 to 31, leap years included.
            int count = first.getActualMaximum(Calendar.DAY_OF_MONTH);
            for (int d = 1; d <= count; d++) {
                days.add(String.format(Locale.US, "%04d%02d%02d",
                        first.get(Calendar.YEAR), first.get(Calendar.MONTH) + 1, d));
            }
            // Today is worked out again on each month change, so the bold mark follows the current
            // day.
            Calendar now = Calendar.getInstance();
            today = String.format(Locale.US, "%04d%02d%02d", now.get(Calendar.YEAR),
                    now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return days.size();
        }

        @Override
        public String getItem(int position) {
            return days.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Cells are display only: no clicks and no selection highlight.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView cell = (TextView) convertView;
            if (cell == null) {
                cell = new TextView(context);
                cell.setGravity(Gravity.CENTER);
                cell.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(32)));
            }
            String day = days.get(position);
            if (day == null) {
                cell.setText("");
                // A recycled day cell may carry the signed mark, so blanks clear it.
                cell.setBackgroundDrawable(null);
                return cell;
            }
            // Drops the leading zero of the day part: the last two characters "05" show as "5".
            cell.setText(String.valueOf(Integer.parseInt(day.substring(6))));
            cell.setTypeface(null, day.equals(today) ? Typeface.BOLD : Typeface.NORMAL);
            // A plain substring test against the whole preference string.
            if (signedDays.contains(day)) {
                GradientDrawable mark = new GradientDrawable();
                mark.setShape(GradientDrawable.OVAL);
                mark.setColor(0xfff95384);
                cell.setBackgroundDrawable(mark);
                cell.setTextColor(0xffffffff);
            } else {
                // Both branches set background and colour, because the cell may be recycled from
                // the other kind.
                cell.setBackgroundDrawable(null);
                cell.setTextColor(day.equals(today) ? 0xfff95384 : 0xff555555);
            }
            return cell;
        }
    }
}
