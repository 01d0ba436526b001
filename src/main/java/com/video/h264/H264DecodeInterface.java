/*
 * DecodeOneFrame decodes and converts in one call, while DecodeOneFrameEx only decodes and leaves
 * the picture for Yuv2Rgb or GetYuv to copy out.
 */
package com.video.h264;

import com.video.VideoFrameInfor;

import java.nio.ByteBuffer;

/**
 * A decoder of H.264/H.265 frames that hands back RGB or YUV 4:2:0 pictures.
 */
public interface H264DecodeInterface {

	int init();

	int initEx(int mecode);

	VideoFrameInfor DecodeOneFrame(ByteBuffer pInBuffer, int Length, ByteBuffer pOutBuffer, int FMT_RGB);

	void destroy();

	int DecodeOneFrameEx(ByteBuffer pInBuffer, int Length);

	VideoFrameInfor Yuv2Rgb(ByteBuffer pOutBuffer, int FMT_RGB);

	int GetPictureHeight();

	int GetPictureWidth();

	VideoFrameInfor GetYuv(ByteBuffer pOutBuffer);

	/**
	 * In LysH264Decode, zero lets init choose the count itself.
	 */
	void setDecodeNums(int decodeNums);

	void openLog(boolean isPrint);
}
