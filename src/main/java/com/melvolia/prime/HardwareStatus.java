/*
 * Reads CPU 0 frequency limits, its current frequency, and two thermal zone readings from Linux
 * sysfs files, returning them as ints. Each public getter passes a fixed path to readFile, which
 * returns the file's first line or null. The getter then parses that text, or returns -1 when
 * nothing could be read. All reads on an instance share one buffer.
 */
package com.melvolia.prime;

import android.os.StrictMode;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class HardwareStatus {

    private String TAG = "HardwareStatus";

    /**
     * Reused by every readFile call on this instance, so at most 4096 bytes of any file are read.
     */
    private byte[] mBuffer = new byte[4096];

    /**
     * Text that is not a plain integer makes parseInt throw NumberFormatException, and these
     * getters do not catch it. The same holds for the four getters below.
     */
    public int getCPU0MinFrequency() {
        String cpu0MinFreq = readFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq", '\n');
        if (null != cpu0MinFreq) {
            return Integer.parseInt(cpu0MinFreq);
        }
        return -1;
    }

    public int getCPU0MaxFrequency() {
        String cpu0MaxFreq = readFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", '\n');
        if (null != cpu0MaxFreq) {
            return Integer.parseInt(cpu0MaxFreq);
        }
        return -1;
    }

    public int getCPU0CurrentFrequency() {
        String cpu0CurFreq = readFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq", '\n');
        if (null != cpu0CurFreq) {
            return Integer.parseInt(cpu0CurFreq);
        }
        return -1;
    }

    public int getCurrentCPUTemperature() {
        String cpuTemp = readFile("/sys/devices/virtual/thermal/thermal_zone0/temp", '\n');
        if (null != cpuTemp) {
            return Integer.parseInt(cpuTemp);
        }
        return -1;
    }

    public int getCurrentGPUTemperature() {
        String gpuTemp = readFile("/sys/devices/virtual/thermal/thermal_zone10/temp", '\n');
        if (null != gpuTemp) {
            return Integer.parseInt(gpuTemp);
        }
        return -1;
    }

    /**
     * Returns the bytes before the first endChar, or up to the end of the single read if endChar
     * never occurs, as a String. For "300000\n", read gives len 7, the loop stops at i = 6, and
     * "300000" is returned. Null means the file was missing, could not be read, or gave no bytes.
     */
    private String readFile(String file, char endChar) {
        // Permit disk reads while reading the sysfs file.
        StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskReads();
        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
            int len = is.read(mBuffer);
            is.close();
            if (len > 0) {
                int i;
                for (i = 0; i < len; i++) {
                    if (mBuffer[i] == endChar) {
                        break;
                    }
                }
                return new String(mBuffer, 0, i);
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            // Restores the caller's StrictMode policy on every path, including the early return
            // inside try.
            StrictMode.setThreadPolicy(savedPolicy);
        }
        return null;
    }
}
