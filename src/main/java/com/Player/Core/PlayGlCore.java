package com.Player.Core;

import android.view.Surface;

/**
 * The app's OpenGL player, with the members that the decoder reads.
 */
public class PlayGlCore {
	public SupportHardDecodeInterface supportHardDecodeInterface;

	private boolean openLog;
	private boolean hardwareDecode;
	/** The surface that hardware decoding draws on; null when off. */
	private Surface surface;

	public boolean GetOpenLog() {
		return openLog;
	}

	public void SetOpenLog(boolean openLog) {
		this.openLog = openLog;
	}

	public boolean isHardwareDecode() {
		return hardwareDecode;
	}

	public void setHardwareDecode(boolean hardwareDecode, Surface surface) {
		this.hardwareDecode = hardwareDecode;
		this.surface = surface;
	}
}
