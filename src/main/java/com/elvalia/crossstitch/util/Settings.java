/*
 * Process-wide static settings. protectPrice starts at 20, and every other field starts at false
 * or 0.
 */
package com.elvalia.crossstitch.util;

public class Settings {

    public static boolean firstLogin;

    public static boolean firstTip;

    public static int protectPrice = 20;

    public static int version;

    public static int signDate;

    public static boolean ratePending = Boolean.FALSE;

    public static int playTime;

    public static int signTimes;

}
