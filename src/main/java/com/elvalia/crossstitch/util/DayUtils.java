package com.elvalia.crossstitch.util;

import java.util.TimeZone;

public class DayUtils {

    public static int toDayIndex(long timestamp) {
        return (int)((timestamp + TimeZone.getDefault().getOffset(timestamp)) / 86400000L);
    }

    public static long nextDayStartMillis(long timestamp) {
        // The start of the next local day, back in UTC milliseconds.
        return (((timestamp + TimeZone.getDefault().getOffset(timestamp)) / 86400000L) + 1) * 86400000L
                - TimeZone.getDefault().getOffset(timestamp);
    }

}
