// Stand-in for the prolificinteractive material-calendarview library, which no registry serves here: only the members this app calls.
package com.prolificinteractive.materialcalendarview;

/** A date: year, month counted from 0 (as in Calendar), day of the month. */
public class CalendarDay {

    private final int year;
    private final int month;
    private final int day;

    public CalendarDay(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }
}
