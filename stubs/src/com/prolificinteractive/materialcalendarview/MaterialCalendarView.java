// Stand-in for the prolificinteractive material-calendarview library, which no registry serves here: only the members this app calls.
package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CalendarView;
import android.widget.FrameLayout;

import java.util.Calendar;

/** A single-selection calendar, drawn by a wrapped android.widget.CalendarView. */
public class MaterialCalendarView extends FrameLayout {

    private final CalendarView calendarView;
    private CalendarDay selectedDate;
    private OnDateSelectedListener listener;

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        calendarView = new CalendarView(context);
        addView(calendarView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                selectedDate = new CalendarDay(year, month, dayOfMonth);
                if (listener != null) {
                    listener.onDateSelected(MaterialCalendarView.this, selectedDate, true);
                }
            }
        });
    }

    /** The selected date, or null when none is selected. */
    public CalendarDay getSelectedDate() {
        return selectedDate;
    }

    /** Selects the calendar's date and shows it; false clears the selection. */
    public void setDateSelected(Calendar calendar, boolean selected) {
        if (selected) {
            selectedDate = new CalendarDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            calendarView.setDate(calendar.getTimeInMillis());
        } else {
            selectedDate = null;
        }
    }

    public void setOnDateChangedListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }
}
