package com.cyvitro.girlsecret.ui.widget.calendar.roomorama.caldroid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.model.DiaryCalendar;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;

import hirondelle.date4j.DateTime;

/**
 * A month calendar shown as a dialog. Six weeks starting on Sunday are shown; the arrows change
 * the month. A tap on a day goes to {@link CaldroidListener#onSelectDate}, a long press to
 * {@link CaldroidListener#onLongClickDate}, and a month change to
 * {@link CaldroidListener#onChangeMonth}. For a signed-in user the days of the shown month that have a diary entry
 * (Diary.getCalendar) are marked, with the day's tag icon, and their views carry the entry's id as
 * tag {@code R.id.diary_calendar_id}.
 */
public class CaldroidFragment extends DialogFragment {

    /**
     * Argument keys. Month is 1 to 12, as date4j numbers it.
     */
    private static final String KEY_MONTH = "month";
    private static final String KEY_YEAR = "year";
    /**
     * Column headers start on Sunday to match the grid built in DayAdapter.setMonth.
     */
    private static final String[] WEEK_DAYS = {"日", "一", "二", "三", "四", "五", "六"};

    private int month;
    private int year;
    private CaldroidListener caldroidListener;
    /**
     * Holds the entries loaded so far, keyed by date-only DateTime. The map is never cleared, so
     * entries of months shown earlier stay and can mark the neighbouring-month days of the grid.
     */
    private final Map<DateTime, DiaryCalendar> diaryDays = new HashMap<DateTime, DiaryCalendar>();
    /**
     * Maps a day's display tag to its icon. A tag not listed here gets no icon.
     */
    private static final Map<String, Integer> TAG_ICONS = new HashMap<String, Integer>();
    static {
        TAG_ICONS.put("periodCome", R.drawable.diary_small_auntcome_icon);
        TAG_ICONS.put("periodGone", R.drawable.diary_small_auntgo_icon);
        TAG_ICONS.put("diet", R.drawable.diary_small_lose_weight_icon);
        TAG_ICONS.put("hiddenLove", R.drawable.diary_small_hidden_love_icon);
        TAG_ICONS.put("pregnant", R.drawable.diary_small_pregnancy_icon);
        TAG_ICONS.put("inlove", R.drawable.diary_small_loving_icon);
        TAG_ICONS.put("fight", R.drawable.diary_small_quarrel);
        TAG_ICONS.put("breakup", R.drawable.diary_small_breakheart_icon);
    }

    private TextView monthTitle;
    private DayAdapter dayAdapter;

    public void setCaldroidListener(CaldroidListener caldroidListener) {
        this.caldroidListener = caldroidListener;
    }

    /**
     * Puts the arguments and the month shown into outState under key, for
     * {@link #restoreDialogStatesFromKey}.
     */
    public void saveStatesToKey(Bundle outState, String key) {
        // The arguments are copied so the puts below don't change the fragment's own arguments.
        Bundle states = getArguments() != null ? new Bundle(getArguments()) : new Bundle();
        // Month is 0 only before onCreate has run. In that case only the arguments are saved.
        if (month != 0) {
            states.putInt(KEY_MONTH, month);
            states.putInt(KEY_YEAR, year);
        }
        outState.putBundle(key, states);
    }

    /**
     * Takes the states saved under key as this fragment's arguments, and dismisses the dialog the
     * manager recreated under dialogTag, so that this fragment can be shown in its place.
     */
    public void restoreDialogStatesFromKey(FragmentManager manager, Bundle savedInstanceState,
                                           String key, String dialogTag) {
        if (savedInstanceState != null) {
            Bundle states = savedInstanceState.getBundle(key);
            if (states != null) {
                // setArguments is allowed only before the fragment is added, so this has to run
                // before this fragment is shown.
                setArguments(states);
            }
        }
        // After a configuration change the manager recreates the old dialog under the tag. It is
        // dismissed so that two calendars don't show, and the check keeps this instance from
        // dismissing itself.
        Fragment existing = manager.findFragmentByTag(dialogTag);
        if (existing instanceof DialogFragment && existing != this) {
            ((DialogFragment) existing).dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        DateTime today = DateTime.today(TimeZone.getDefault());
        Bundle args = getArguments();
        // A saved month and year win. Otherwise the current month in the device time zone is
        // shown.
        month = args != null ? args.getInt(KEY_MONTH, today.getMonth()) : today.getMonth();
        year = args != null ? args.getInt(KEY_YEAR, today.getYear()) : today.getYear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        int pad = dp(8);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(pad, pad, pad, pad);

        LinearLayout titleRow = new LinearLayout(context);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView prev = arrow(context, "‹");
        TextView next = arrow(context, "›");
        monthTitle = new TextView(context);
        monthTitle.setGravity(Gravity.CENTER);
        monthTitle.setTextSize(18);
        monthTitle.setTextColor(0xff333333);
        titleRow.addView(prev, new LinearLayout.LayoutParams(dp(48), dp(48)));
        titleRow.addView(monthTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        titleRow.addView(next, new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(titleRow);
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMonth(-1);
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMonth(1);
            }
        });

        LinearLayout weekRow = new LinearLayout(context);
        for (String day : WEEK_DAYS) {
            TextView tv = new TextView(context);
            tv.setText(day);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(0xff888888);
            weekRow.addView(tv, new LinearLayout.LayoutParams(0, dp(32), 1));
        }
        root.addView(weekRow);

        GridView grid = new GridView(context);
        grid.setNumColumns(7);
        dayAdapter = new DayAdapter();
        grid.setAdapter(dayAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (caldroidListener != null) {
                    caldroidListener.onSelectDate(
                            CalendarHelper.convertDateTimeToDate(dayAdapter.getItem(position)), view);
                }
            }
        });
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (caldroidListener == null) {
                    return false;
                }
                caldroidListener.onLongClickDate(
                        CalendarHelper.convertDateTimeToDate(dayAdapter.getItem(position)), view);
                return true;
            }
        });
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // The month is drawn before any diary marks arrive. loadDiaryDays redraws when they come.
        refresh();
        loadDiaryDays();
        return root;
    }

    /** Asks the server which days of the shown month have a diary entry of the signed-in user. */
    private void loadDiaryDays() {
        // Without a signed-in user no request is sent and no day is marked.
        if (UserManager.getUserId() <= 0) {
            return;
        }
        // Captured so a response that arrives after the month has changed is still filed under the
        // month it was asked for.
        final int shownYear = year;
        final int shownMonth = month;
        BaseApi.requestApi(ParamBuild.create().add("cmd", "Diary.getCalendar")
                .add("ownerUserId", UserManager.getUserId()).add("year", shownYear).add("month", shownMonth),
                new BaseGirlListener() {
                    @Override
                    protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                        List<DiaryCalendar> days = DiaryCalendar.parseList(data.getDatasWithJsonElement());
                        // On a null list nothing is marked.
                        if (days == null) {
                            return;
                        }
                        for (DiaryCalendar day : days) {
                            // Integer.parseInt throws when the day text is not a number.
                            diaryDays.put(DateTime.forDateOnly(shownYear, shownMonth, Integer.parseInt(day.getDay())), day);
                        }
                        // Once the view is gone refresh returns early, so a late response only
                        // fills the map.
                        refresh();
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so refresh can tell that the views are gone.
        monthTitle = null;
        dayAdapter = null;
    }

    private void changeMonth(int delta) {
        DateTime first = DateTime.forDateOnly(year, month, 1);
        // The step starts from the 1st, so no day overflows; for example, month 12 plus 1 gives
        // month 1 of the next year. A delta of 0 takes the minus branch and changes nothing.
        first = delta > 0 ? first.plus(0, delta, 0, 0, 0, 0, 0, DateTime.DayOverflow.FirstDay)
                : first.minus(0, -delta, 0, 0, 0, 0, 0, DateTime.DayOverflow.FirstDay);
        month = first.getMonth();
        year = first.getYear();
        refresh();
        loadDiaryDays();
        // The listener hears of the change after the grid already shows the new month.
        if (caldroidListener != null) {
            caldroidListener.onChangeMonth(month, year);
        }
    }

    private void refresh() {
        // Before onCreateView or after onDestroyView there are no views to update.
        if (dayAdapter == null) {
            return;
        }
        monthTitle.setText(year + "年" + month + "月");
        dayAdapter.setMonth(year, month);
    }

    private TextView arrow(Context context, String text) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextSize(26);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(0xff666666);
        return tv;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel, so 8 dp at density 1.5 gives 12 px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Always 42 days, six rows starting on the Sunday on or before the 1st, so the grid keeps the
     * same height in every month. Days of neighbouring months are grey.
     */
    private class DayAdapter extends BaseAdapter {

        private final List<DateTime> dates = new ArrayList<DateTime>();
        private int shownMonth;

        void setMonth(int year, int month) {
            shownMonth = month;
            dates.clear();
            DateTime first = DateTime.forDateOnly(year, month, 1);
            // date4j: weekday 1 is Sunday, so this backs up to the Sunday on or before the 1st.
            DateTime day = first.minusDays(first.getWeekDay() - 1);
            for (int i = 0; i < 42; i++) {
                // Rebuilt as a date-only value so it equals the keys of diaryDays.
                dates.add(DateTime.forDateOnly(day.getYear(), day.getMonth(), day.getDay()));
                day = day.plusDays(1);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return dates.size();
        }

        @Override
        public DateTime getItem(int position) {
            return dates.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every field set below is set again for each cell, so nothing carries over from the
            // day a recycled cell showed before.
            TextView cell = (TextView) convertView;
            if (cell == null) {
                cell = new TextView(parent.getContext());
                cell.setGravity(Gravity.CENTER);
                cell.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)));
            }
            DateTime date = dates.get(position);
            cell.setText(String.valueOf(date.getDay()));
            boolean isToday = date.isSameDayAs(DateTime.today(TimeZone.getDefault()));
            cell.setTypeface(null, isToday ? Typeface.BOLD : Typeface.NORMAL);

            // A neighbouring month's day stays grey even when it is today.
            if (date.getMonth() != shownMonth) {
                cell.setTextColor(0xffbbbbbb);
            } else if (isToday) {
                cell.setTextColor(0xfff95384);
            } else {
                cell.setTextColor(0xff333333);
            }
            // Clears the mark of a recycled cell. The mark is put back below only for days with an
            // entry.
            cell.setBackgroundResource(0);
            DiaryCalendar diary = diaryDays.get(date);
            // The tag is null on days without an entry, so a listener reading it from the view can
            // tell those days apart.
            cell.setTag(R.id.diary_calendar_id, diary != null ? diary.getDiaryId() : null);
            Integer tagIcon = diary != null ? TAG_ICONS.get(diary.getDispTag()) : null;
            // The icon goes below the number. A 0 removes any icon left on a recycled cell.
            cell.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, tagIcon != null ? tagIcon : 0);
            if (diary != null) {
                // a day written: a pink round mark behind its number
                GradientDrawable mark = new GradientDrawable();
                mark.setShape(GradientDrawable.OVAL);
                mark.setColor(0x33f95384);
                mark.setStroke(dp(1), 0xfff95384);
                cell.setBackground(mark);
            }
            return cell;
        }
    }
}
