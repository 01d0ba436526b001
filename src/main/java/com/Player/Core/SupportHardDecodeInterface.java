package com.Player.Core;

/**
 * The app's callback: whether hardware decoding is supported for a decoder's mecode.
 */
public interface SupportHardDecodeInterface {
	void isSupportHardDecode(int mecode, boolean isSupport);
}
