package com.TelbeRa.common;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class is used to get the access to the information collected from the device.
 *
 */
public final class DeviceUtility {

    public static boolean ramChecked = false;
    public static boolean animationEnabled = true;

    /**
     * The method is used to query if the application can use animation or not.
     *
     * @param  c As the activity executing reference
     *
     * @return As boolean <code>true</code> or <code>false</code>.
     *         <code>true<code> enables the use of complex animation and
     *         <code>false</code> disables the use.
     */
    public static final boolean canAnimate(final Context c) {
        // RAM is measured once per process; later calls return the cached decision.
        if (!ramChecked) {

            long totalRam = getTotalRAM(c);
            // Devices under 1024 MB of total RAM get animations disabled, e.g. 1000 MB gives false
            // and 2048 MB gives true.
            animationEnabled = totalRam >= 1024;
            ramChecked = true;
        }

        return animationEnabled;
    }

    /**
     * Gets the total RAM in the device.
     * This will enable to set the other values
     * for the App.
     *
     * @param c As Activity context
     *
     * @return As the long value representing the value in MB
     */
    public static long getTotalRAM(final Context c) {
        ActivityManager actManager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Bytes to MB, e.g. 3,221,225,472 / 1,048,576 = 3072.
            return memInfo.totalMem / 1048576L;
        } else {
            long tot = 0;
            RandomAccessFile reader = null;
            try {
                // Releases below 16 lack totalMem, so the value is parsed from /proc/meminfo, e.g.
                // "MemTotal: 1024000 kB" gives 1024000 / 1024 = 1000 MB.
                reader = new RandomAccessFile("/proc/meminfo", "r");
                while (true) {
                    String load = reader.readLine();
                    if (load.contains("MemTotal:")) {
                        // 9 is the length of "MemTotal:"; the number runs up to "kB".
                        String totRam = load.substring(load.indexOf("MemTotal:") + 9, load.indexOf("kB")).trim();
                        tot = Long.parseLong(totRam);
                        tot = tot / 1024;
                        break;
                    }
                    if (null == load) {
                        break;
                    }
                }
            } catch (final Throwable t) {
            } finally {
                if (null != reader) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                    }
                }
            }

            // Any read or parse failure leaves 0, which canAnimate treats as low RAM.
            return tot;
        }
    }
}
