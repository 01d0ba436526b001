package com.Player.Core;

import android.view.Surface;

/**
 * The app's player, with the members that the decoder reads.
 */
public class PlayerCore {
	/** The app sets it to its ApplicationInfo.nativeLibraryDir. */
	public static String nativeLibraryDir;
	/** The FFmpeg library that the decoder loads from nativeLibraryDir. */
	public static String nativeLibraryName = "libumffmpeg.so";
	/** Decoding threads. */
	public static int decodeCpuNums = 2;

	public SupportHardDecodeInterface supportHardDecodeInterface;

	private boolean openLog;
	private boolean openFFmpegLog;
	private boolean hardwareDecode;
	/** The surface that hardware decoding draws on; null when off. */
	private Surface surface;

	public boolean GetOpenLog() {
		return openLog;
	}

	public void SetOpenLog(boolean openLog) {
		this.openLog = openLog;
	}

	public boolean GetOpenFFmpegLog() {
		return openFFmpegLog;
	}

	public void SetOpenFFmpegLog(boolean openFFmpegLog) {
		this.openFFmpegLog = openFFmpegLog;
	}

	public boolean isHardwareDecode() {
		return hardwareDecode;
	}

	public void setHardwareDecode(boolean hardwareDecode, Surface surface) {
		this.hardwareDecode = hardwareDecode;
		this.surface = surface;
	}
}
