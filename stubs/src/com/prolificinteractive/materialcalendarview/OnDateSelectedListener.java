// Stand-in for the prolificinteractive material-calendarview library, which no registry serves here: only the members this app calls.
package com.prolificinteractive.materialcalendarview;

import android.support.annotation.NonNull;

/** Told when the user picks a date. */
public interface OnDateSelectedListener {

    void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected);
}
