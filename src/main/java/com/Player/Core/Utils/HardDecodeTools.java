package com.Player.Core.Utils;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

public class HardDecodeTools {

	/**
	 * True when the device has a decoder for video/avc (h264 true) or video/hevc (h264 false).
	 */
	public static boolean getSupportDecoder(boolean h264) {
		String mime = h264 ? "video/avc" : "video/hevc";
		for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
			if (info.isEncoder()) {
				continue;
			}
			for (String type : info.getSupportedTypes()) {
				if (type.equalsIgnoreCase(mime)) {
					return true;
				}
			}
		}
		return false;
	}
}
