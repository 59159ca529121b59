package com.dalbevel.kidslauncher.content;

import java.util.Calendar;
import java.util.Date;

public class Util {

    /**
     * Local midnight of the given moment's day, in epoch milliseconds. Every moment of one day
     * gives the same value, so stored "day" columns can be compared with equals.
     */
    public static Long truncToDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
