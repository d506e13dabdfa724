package com.elvalia.crossstitch.util;

public class Settings {

    public static boolean isFirstRun;

    public static boolean isPremium;

    /**
     * Starts at 20; the other fields start at zero or false.
     */
    public static int maxColors = 20;

    public static int selectedColor;

    public static int selectedIndex;

    public static boolean isRated = Boolean.FALSE;

    public static int currentCount;

    public static int lastStep;

}
