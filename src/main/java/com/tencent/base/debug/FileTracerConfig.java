package com.tencent.base.debug;

import com.tencent.wns.data.Const;

import java.io.File;

/**
 * Settings of one FileTracer. The root folder is asked for at write time, because the context it
 * depends on may not exist yet when the config is built.
 */
public class FileTracerConfig {

	/**
	 * Gives the root log folder, or null while it cannot be had.
	 */
	public interface RootFolder {
		File get();
	}

	private final RootFolder rootFolder;

	private final String fileExt;

	private final String name;

	private final int blockSize = Const.Debug.FileBlockSize;

	private final int dataThreshold = Const.Debug.DataThreshold;

	private final long timeThreshold = Const.Debug.TimeThreshold;

	private volatile int traceLevel = Const.Debug.DefFileTraceLevel;

	private volatile long keepPeriod = Const.Debug.DefFileKeepPeriod;

	// 24 blocks of 256 KiB by default
	private volatile long maxFolderSize = (long) Const.Debug.DefFileBlockCount * Const.Debug.FileBlockSize;

	public FileTracerConfig(RootFolder rootFolder, String fileExt, String name) {
		this.rootFolder = rootFolder;
		this.fileExt = fileExt;
		this.name = name;
	}

	public File getRootFolder() {
		return rootFolder == null ? null : rootFolder.get();
	}

	public String getFileExt() {
		return fileExt;
	}

	public String getName() {
		return name;
	}

	public int getBlockSize() {
		return blockSize;
	}

	public int getDataThreshold() {
		return dataThreshold;
	}

	public long getTimeThreshold() {
		return timeThreshold;
	}

	public int getTraceLevel() {
		return traceLevel;
	}

	public void setTraceLevel(int traceLevel) {
		this.traceLevel = traceLevel;
	}

	public long getKeepPeriod() {
		return keepPeriod;
	}

	public void setKeepPeriod(long keepPeriod) {
		this.keepPeriod = keepPeriod;
	}

	public long getMaxFolderSize() {
		return maxFolderSize;
	}

	public void setMaxFolderSize(long maxFolderSize) {
		this.maxFolderSize = maxFolderSize;
	}
}
