package com.elvalia.crossstitch.util;

import java.util.TimeZone;

public class DayUtils {

    public static int toDayIndex(long timestamp) {
        return (int)((timestamp + TimeZone.getDefault().getRawOffset()) / 86400000L);
    }

    public static long nextDayStartMillis(long timestamp) {
        return (((timestamp + TimeZone.getDefault().getRawOffset()) / 86400000L) + 1) * 86400000L;
    }

}
