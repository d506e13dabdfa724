/*
 * The constructor is private, so open is the only way to build one. It checks the sizes and the
 * directory, then stores the four values.
 */
package com.elvalia.crossstitch.util;

import java.io.File;
import java.io.IOException;

/**
 * A bounded cache directory for decoded images. open makes sure the directory is usable.
 */
public class DiskCache {

    private final File directory;
    private final int appVersion;
    private final int valueCount;
    private final long maxSize;

    private DiskCache(File directory, int appVersion, int valueCount, long maxSize) {
        this.directory = directory;
        this.appVersion = appVersion;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    public static DiskCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        if (maxSize <= 0 || valueCount <= 0) {
            throw new IllegalArgumentException("maxSize and valueCount must be positive");
        }
        // Reads as (not a directory and mkdirs fails) or not writable. A missing directory is
        // created, and any directory that then cannot be written is refused.
        if (!directory.isDirectory() && !directory.mkdirs() || !directory.canWrite()) {
            throw new IOException("cache directory not writable: " + directory);
        }
        return new DiskCache(directory, appVersion, valueCount, maxSize);
    }
}
