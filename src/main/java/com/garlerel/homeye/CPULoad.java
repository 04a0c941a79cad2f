package com.garlerel.homeye;

import java.io.BufferedReader;
import java.io.FileReader;

/** The share of CPU time spent busy since the previous reading, from /proc/stat. */
public class CPULoad {
	long mTotal, mIdle;

	public CPULoad() {
		// The first reading only sets the baseline; its result is discarded.
		getUsage();
	}

	/** 0..1; 0 when /proc/stat cannot be read. */
	public float getUsage() {
		try (BufferedReader r = new BufferedReader(new FileReader("/proc/stat"))) {
			String[] f = r.readLine().trim().split("\\s+");
			long total = 0;
			for (int i = 1; i < f.length; i++)
				total += Long.parseLong(f[i]);
			// The first line is the total "cpu" row, and field 4 is idle time. Example: 1000 ticks
			// with 250 idle give 0.75.
			long idle = Long.parseLong(f[4]);
			long dTotal = total - mTotal, dIdle = idle - mIdle;
			mTotal = total;
			mIdle = idle;
			return dTotal <= 0 ? 0f : (float) (dTotal - dIdle) / dTotal;
		} catch (Exception e) {
			return 0f;
		}
	}
}
