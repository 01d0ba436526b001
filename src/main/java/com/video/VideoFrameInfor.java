package com.video;

/**
 * A decoded picture's size: the bytes written, and the width and height in pixels.
 */
public class VideoFrameInfor {
	public int DecodeLength;
	public int VideoWidth;
	public int VideoHeight;
}
