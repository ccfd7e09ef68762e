/*
 * Finds the CPU core count, maximum frequency and NEON support by reading Linux proc and sys
 * files. The constructor only records os.arch flags. populateInfo must then be called to fill the
 * public fields, which otherwise keep their defaults of 1 core, frequency 0 and no NEON. A missing
 * or unreadable file gives empty text, which each parser turns into a fallback value.
 */
package com.dorsafen.uk.jado.info;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

public class DeviceCPU {
    public int cores = 1;
    public float frequency = 0f;

    public boolean neon = false;

    private String mCpuInfoPath = "/proc/cpuinfo";
    private String mCpuMaxFrequency = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
    private String mSysDevicesCpuDir = "/sys/devices/system/cpu/";

    /**
     * If either flag is set from os.arch, getCpuNeon returns false without looking at cpuinfo.
     */
    private boolean mOS_ARCH_i686 = false;
    private boolean mOS_ARCH_x86 = false;

    public DeviceCPU() {
        mOS_ARCH_i686 = System.getProperty("os.arch").contentEquals("i686");
        mOS_ARCH_x86 = System.getProperty("os.arch").contains("x86");
    }

    @Override
    public String toString() {
        return  "DeviceCPU : \n" +
                "cores : '" + cores + "'\n" +
                "frequency : '" + frequency + "'\n" +
                "neon : '" + neon + "'\n";
    }

    public String toJSONString() {
        return "{\"cores\":" + cores + ",\"frequency\":" + frequency + ",\"neon\":" + neon + "}";
    }

    public void populateInfo() {
        String cpuInfoContent = this.readFile(mCpuInfoPath);

        cores = this.getCpuCores(cpuInfoContent);
        // cpuinfo_max_freq holds kHz, so dividing by 1,000,000 gives GHz. For example, 1800000
        // becomes 1.8, and a missing file gives 0.
        frequency = this.getCpuFrequency(mCpuMaxFrequency) / 1000000f;
        neon = this.getCpuNeon(cpuInfoContent);
    }

    /**
     * Returns the whole file with "\n" after each line, or "" if the file does not exist. An
     * IOException part-way through keeps the lines read so far.
     */
    private String readFile(String pathToFile) {
        String output = "";
        if(!(new File(pathToFile)).exists()) return "";
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(new File(pathToFile)));
            String line = "";
            while ((line = br.readLine()) != null) {
                output += line + "\n";
            }
        } catch(IOException e) {
        } finally {
            if(br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }

        return output;
    }

    /**
     * A "cpu cores" value found in cpuinfo wins. An absent field gives 0, which falls back to
     * counting cpuN directories.
     */
    private int getCpuCores(String cpuInfoContent) {
        int cores = this.getCpuPhysicalCores(cpuInfoContent);
        if (cores == 0) {
            cores = this.getCpuLogicCores(mSysDevicesCpuDir);
        }
        return cores;
    }

    private int getCpuFrequency(String cpuMaxFrequencyPath) {
        String frequencyContent = this.readFile(cpuMaxFrequencyPath);
        if (frequencyContent == null || frequencyContent.isEmpty()) {
            return 0;
        }

        try {
            return Integer.parseInt(frequencyContent.trim());
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    /**
     * On x86 builds the result is always false. Otherwise it is true when the Features line
     * contains "neon". For example, "Features\t: half thumb vfp neon" gives true.
     */
    private boolean getCpuNeon(String cpuInfoContent) {
        String architecture = this.getCPUInfoField(cpuInfoContent, "CPU architecture");
        String features = this.getCPUInfoField(cpuInfoContent, "Features");

        if (mOS_ARCH_i686 || mOS_ARCH_x86) {
            return false;
        } else {
            if (architecture == null) {
                return false;
            }
            return features.contains("neon");
        }
    }

    /**
     * Matches the field name after a newline, first in the "name\t: " form and then in the "name:
     * " form, and returns the text up to the next newline. For example, "\ncpu cores\t: 4\n" gives
     * "4". Because a newline must come before the name, a field on the very first line is not
     * found, and a missing field gives "".
     */
    private String getCPUInfoField(String content, String field) {
        String searchFor = "\n" + field + "\t: ";
        int posStart = content.indexOf(searchFor);
        if(posStart < 0) {
            searchFor = "\n" + field + ": ";
            posStart = content.indexOf(searchFor);
            if(posStart < 0) {
                return "";
            }
        }

        posStart += searchFor.length();
        int posEnd = content.indexOf("\n", posStart);
        return content.substring(posStart, posEnd);
    }

    /**
     * Empty text gives 0 so the caller falls back to the directory count. Non-numeric text keeps
     * 1.
     */
    private int getCpuPhysicalCores(String cpuInfoContent) {
        String value = getCPUInfoField(cpuInfoContent, "cpu cores");

        if (value == null || value.isEmpty()) {
            return 0;
        }

        int cores = 1;
        try {
            cores = Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
        }

        return cores;
    }

    /**
     * The pattern accepts "cpu" followed by exactly one digit, so only cpu0 to cpu9 are counted.
     * Any exception, including a null from listFiles, gives 1.
     */
    private int getCpuLogicCores(String sysDevicesCpuDir) {
        try {
            // Get directory containing CPU info
            File dir = new File(sysDevicesCpuDir);
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // Check if filename is "cpu", followed by a single digit number
                    return Pattern.matches("cpu[0-9]", pathname.getName());
                }
            });

            return files.length;
        } catch(Exception e) {
            return 1;
        }
    }
}
