/*
 * Stand-in for the date picker library's SimpleMonthAdapter (not served in this form): only its
 * CalendarDay, a day with a zero-based month like Calendar.MONTH.
 */
package com.fourmob.datetimepicker.date;

public class SimpleMonthAdapter {

    public static class CalendarDay {
        public int year;
        public int month;
        public int day;

        public CalendarDay(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }
    }
}
