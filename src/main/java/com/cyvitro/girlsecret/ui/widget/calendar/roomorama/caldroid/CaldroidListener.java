package com.cyvitro.girlsecret.ui.widget.calendar.roomorama.caldroid;

import java.util.Date;

import android.view.View;

/**
 * Receives the events of a {@link CaldroidFragment}: a day tapped, a day long-pressed and the
 * month shown changed. Dates are at midnight of the day.
 */
public abstract class CaldroidListener {

    /**
     * The only required callback; the others do nothing unless overridden.
     */
    public abstract void onSelectDate(Date date, View view);

    public void onLongClickDate(Date date, View view) {
    }

    /**
     * @param month 1 to 12
     */
    public void onChangeMonth(int month, int year) {
    }
}
