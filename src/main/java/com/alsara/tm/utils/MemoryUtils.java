package com.alsara.tm.utils;

import android.os.Environment;
import android.os.StatFs;

public class MemoryUtils {

    /**
     * Free bytes of the internal data storage.
     */
    public static long getFreeSpace() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getAvailableBytes();
    }
}
