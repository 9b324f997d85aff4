/*
 * Checks that HardwareStatus reports CPU0's minimum, maximum and current frequency and the
 * temperatures of thermal zones 0 and 10 exactly as the matching sysfs files read, so on a host
 * without those files each getter is expected to give -1.
 */
package com.melvolia.prime;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HardwareStatusTest {
    /** What the sysfs file says, or -1 where this machine has no such file. */
    private static int sysfs(String path) throws Exception {
        File file = new File(path);
        // Only the first line counts, trimmed; a readable file holding anything but an integer
        // throws NumberFormatException and fails the test rather than giving -1.
        return file.canRead() ? Integer.parseInt(Files.readAllLines(file.toPath()).get(0).trim()) : -1;
    }

    @Test
    public void frequenciesAndTemperaturesComeFromSysfs() throws Exception {
        HardwareStatus status = new HardwareStatus();
        assertEquals(sysfs("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq"), status.getCPU0MinFrequency());
        assertEquals(sysfs("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"), status.getCPU0MaxFrequency());
        assertEquals(sysfs("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq"), status.getCPU0CurrentFrequency());
        assertEquals(sysfs("/sys/devices/virtual/thermal/thermal_zone0/temp"), status.getCurrentCPUTemperature());
        assertEquals(sysfs("/sys/devices/virtual/thermal/thermal_zone10/temp"), status.getCurrentGPUTemperature());
    }
}
