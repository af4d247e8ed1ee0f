package com.tencent.wns.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.regex.Pattern;

/**
 * Hardware figures for the device info string; each gives a plain fallback when the system files
 * can't be read.
 */
public class PerformanceUtil {

	private static final Pattern CPU_DIR = Pattern.compile("cpu[0-9]+");

	/**
	 * Counts /sys/devices/system/cpu/cpuN, else the processors the VM sees.
	 */
	public static int getNumCores() {
		try {
			File[] cpus = new File("/sys/devices/system/cpu/").listFiles();
			int n = 0;
			if (cpus != null) {
				for (File f : cpus) {
					// Only names like cpu0 or cpu12 count; entries such as cpufreq or cpuidle are
					// skipped.
					if (CPU_DIR.matcher(f.getName()).matches()) {
						n++;
					}
				}
			}
			if (n > 0) {
				return n;
			}
		} catch (Exception e) {
			// fall back below
		}
		return Runtime.getRuntime().availableProcessors();
	}

	/**
	 * Maximum frequency of cpu0 in kHz; 0 when unknown.
	 */
	public static long getCpuFrequence() {
		String line = readFirstLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", null);
		try {
			// Surrounding whitespace is trimmed; any other non-numeric content gives 0.
			return line == null ? 0 : Long.parseLong(line.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * MemTotal of /proc/meminfo in kB; 0 when unknown.
	 */
	public static long getTotalMemory() {
		String line = readFirstLine("/proc/meminfo", "MemTotal:");
		if (line == null) {
			return 0;
		}
		try {
			// Keeps only the digits: "MemTotal:  3891234 kB" becomes 3891234. A line with no
			// digits fails to parse and gives 0.
			return Long.parseLong(line.replaceAll("[^0-9]", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * The first line (starting with prefix, when given) of a file, or null.
	 */
	private static String readFirstLine(String path, String prefix) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(path));
			String line;
			while ((line = reader.readLine()) != null) {
				if (prefix == null || line.startsWith(prefix)) {
					return line;
				}
			}
		} catch (Exception e) {
			// unreadable: null
		} finally {
			// Runs on every path, including the early return of a matching line.
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					// ignored
				}
			}
		}
		return null;
	}
}
