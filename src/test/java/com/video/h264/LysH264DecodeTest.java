/*
 * Checks LysH264Decode on small clip files: which codec createDecodeByType picks for each type and
 * player class, the hardware check and its callback, the split decode-then-convert calls, picture
 * size, destroy, logging and the library loaded with the class. The device's codecs are faked with
 * Robolectric's ShadowMediaCodecList, and posted callbacks run only when the main looper is idled.
 */
package com.video.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import com.Player.Core.PlayGlCore;
import com.Player.Core.PlayerCore;
import com.video.VideoFrameInfor;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/** The clips in src/test/resources are five frames of solid red, 64x48, one file a frame. */
@RunWith(RobolectricTestRunner.class)
public class LysH264DecodeTest {
	/**
	 * Two bytes a pixel in RGB565: 64 × 48 × 2 = 6144.
	 */
	static final int RGB_LENGTH = 64 * 48 * 2;

	/**
	 * Callbacks posted here run only when a test idles the main looper.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * One output buffer shared by every decode; assertRed reads what the last decode left in it.
	 */
	private final byte[] rgb = new byte[RGB_LENGTH];

	/**
	 * For example, frame("h265", 3) reads src/test/resources/h265/3.h265.
	 */
	static ByteBuffer frame(String codec, int i) throws IOException {
		return ByteBuffer.wrap(Files.readAllBytes(Paths.get("src/test/resources", codec, i + "." + codec)));
	}

	/** Each frame of the clip gives its picture with DecodeOneFrame, in RGB565. */
	private void assertDecodes(LysH264Decode decode, String codec) throws IOException {
		// Frames go from 1 upward: given first, frame 2 yields only zeros, as
		// decodeOneFrameGivesRgb565OrZerosWithoutPicture shows.
		for (int i = 1; i <= 5; i++) {
			ByteBuffer in = frame(codec, i);
			// The whole file is one input; format 0 gives RGB565, which the 6144-byte length
			// confirms.
			VideoFrameInfor info = decode.DecodeOneFrame(in, in.capacity(), ByteBuffer.wrap(rgb), 0);
			assertEquals(RGB_LENGTH, info.DecodeLength);
			assertEquals(64, info.VideoWidth);
			assertEquals(48, info.VideoHeight);
		}
	}

	private static void assertZeros(VideoFrameInfor info) {
		assertEquals(0, info.DecodeLength);
		assertEquals(0, info.VideoWidth);
		assertEquals(0, info.VideoHeight);
	}

	/** The first pixel, RGB565 in little-endian order, is red. */
	private static void assertRed(byte[] rgb565) {
		// Byte 0 is the low byte; red is bits 11–15, green bits 5–10 and blue bits 0–4.
		int pixel = (rgb565[0] & 0xff) | (rgb565[1] & 0xff) << 8;
		// Pure red is 0xF800 (bytes 00 F8): red 31, green 0, blue 0; the bounds allow for
		// conversion rounding.
		assertTrue(Integer.toHexString(pixel), pixel >> 11 >= 29 && (pixel >> 5 & 63) <= 4 && (pixel & 31) <= 2);
	}

	private static void addCodec(String mime, boolean encoder) {
		// The name joins mime and flag, e.g. "video/avctrue", keeping the entries apart;
		// HardDecodeTools skips encoders, so an encoder alone does not count as support.
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(mime + encoder).setIsEncoder(encoder)
				.setCapabilities(CodecCapabilitiesBuilder.newBuilder().setIsEncoder(encoder).setColorFormats(new int[1])
						.setMediaFormat(MediaFormat.createVideoFormat(mime, 64, 48)).build())
				.build());
	}

	@Test
	public void createDecodeByTypeForPlayerCoreDecodesEachType() throws IOException {
		PlayerCore player = new PlayerCore();
		player.SetOpenFFmpegLog(true);
		// Types 0, 1 and 2 decode H.264 and type 4 decodes H.265, all with the FFmpeg log switched
		// on.
		assertDecodes(LysH264Decode.createDecodeByType(player, 0, handler), "h264");
		assertDecodes(LysH264Decode.createDecodeByType(player, 1, handler), "h264");
		assertDecodes(LysH264Decode.createDecodeByType(player, 2, handler), "h264");
		assertDecodes(LysH264Decode.createDecodeByType(player, 4, handler), "h265");
		ByteBuffer in = frame("h264", 1);
		// Type 5 gives no picture for an H.264 frame.
		assertZeros(LysH264Decode.createDecodeByType(player, 5, handler)
				.DecodeOneFrame(in, in.capacity(), ByteBuffer.wrap(rgb), 0));
	}

	@Test
	public void hardwareBranchTellsTheAppAndClearsTheFlagWhenUnsupported() throws IOException {
		PlayerCore player = new PlayerCore();
		List<String> heard = new ArrayList<>();
		player.supportHardDecodeInterface = (mecode, isSupport) -> heard.add(mecode + " " + isSupport);
		// H.264 exists only as an encoder, so only the H.265 check succeeds.
		addCodec("video/avc", true);
		addCodec("video/hevc", false);

		player.setHardwareDecode(true, null);
		// Decoding still gives RGB pictures, while the unsupported hardware flag is turned off.
		assertDecodes(LysH264Decode.createDecodeByType(player, 0, handler), "h264");
		assertFalse(player.isHardwareDecode());
		// Set again because the H.264 check cleared it.
		player.setHardwareDecode(true, null);
		assertDecodes(LysH264Decode.createDecodeByType(player, 4, handler), "h265");
		assertTrue(player.isHardwareDecode());

		// The callback is posted through the handler, so nothing is heard until the looper runs.
		assertTrue(heard.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		// Mecode 5 goes with the H.264 decoder and 6 with the H.265 one.
		assertEquals(List.of("5 false", "6 true"), heard);
	}

	@Test
	public void createDecodeByTypeForPlayGlCore() throws IOException {
		PlayGlCore player = new PlayGlCore();
		List<String> heard = new ArrayList<>();
		player.supportHardDecodeInterface = (mecode, isSupport) -> heard.add(mecode + " " + isSupport);
		// Set once: the H.264 check keeps it, and the H.265 check, finding no decoder, clears it.
		player.setHardwareDecode(true, null);
		addCodec("video/avc", false);
		assertDecodes(LysH264Decode.createDecodeByType(player, 0, handler), "h264");
		assertDecodes(LysH264Decode.createDecodeByType(player, 4, handler), "h265");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("5 true", "6 false"), heard);
		assertFalse(player.isHardwareDecode());
	}

	@Test
	public void initCountsTheCoresAfterSetDecodeNumsZero() throws IOException {
		LysH264Decode decode = new LysH264Decode();
		decode.setDecodeNums(0);
		decode.init();
		// With zero requested, init settles on a count of at least 1.
		assertTrue(decode.cpunum >= 1);
		assertDecodes(decode, "h264");
	}

	@Test
	public void decodeOneFrameGivesRgb565OrZerosWithoutPicture() throws IOException {
		LysH264Decode decode = LysH264Decode.createDecodeByType(new PlayerCore(), 0, handler);
		ByteBuffer in = frame("h264", 2);
		// Frame 2 alone gives zeros; the same decoder then decodes frames 1 to 5 as usual.
		assertZeros(decode.DecodeOneFrame(in, in.capacity(), ByteBuffer.wrap(rgb), 0));
		assertDecodes(decode, "h264");
		assertRed(rgb);
	}

	@Test
	public void decodeOneFrameExThenYuv2Rgb() throws IOException {
		LysH264Decode decode = new LysH264Decode();
		// Yuv2Rgb before initEx or any decode gives zeros rather than failing.
		assertZeros(decode.Yuv2Rgb(ByteBuffer.wrap(rgb), 0));
		decode.initEx(0);
		ByteBuffer in = frame("h264", 1);
		// 1 means a picture came out and is waiting for Yuv2Rgb.
		assertEquals(1, decode.DecodeOneFrameEx(in, in.capacity()));
		VideoFrameInfor info = decode.Yuv2Rgb(ByteBuffer.wrap(rgb), 0);
		assertEquals(RGB_LENGTH, info.DecodeLength);
		assertEquals(64, info.VideoWidth);
		assertRed(rgb);
	}

	@Test
	public void getYuvGivesPlanarYuv420() throws IOException {
		LysH264Decode decode = new LysH264Decode();
		// Planar 4:2:0: Y takes 3072 bytes, then U and V 768 each, 4608 in all.
		byte[] yuv = new byte[64 * 48 * 3 / 2];
		assertZeros(decode.GetYuv(ByteBuffer.wrap(yuv)));
		decode.initEx(4);
		ByteBuffer in = frame("h265", 1);
		assertEquals(1, decode.DecodeOneFrameEx(in, in.capacity()));
		assertEquals(64 * 48 * 3 / 2, decode.GetYuv(ByteBuffer.wrap(yuv)).DecodeLength);
		// Red: Y 81, U 90, V 240 in limited range.
		assertEquals(81, yuv[0] & 0xff, 2);
		// Index 3072 is the first U byte and the last byte lies in the V plane; each value may be
		// off by 2.
		assertEquals(90, yuv[64 * 48] & 0xff, 2);
		assertEquals(240, yuv[yuv.length - 1] & 0xff, 2);
	}

	@Test
	public void pictureSizeIsZeroUntilAPictureComesOut() throws IOException {
		LysH264Decode decode = new LysH264Decode();
		decode.init();
		// No picture yet after init, so the size reads zero.
		assertEquals(0, decode.GetPictureWidth());
		ByteBuffer in = frame("h264", 1);
		decode.DecodeOneFrameEx(in, in.capacity());
		assertEquals(64, decode.GetPictureWidth());
		assertEquals(48, decode.GetPictureHeight());
	}

	@Test
	public void destroyFreesADecoderAndIgnoresOneNeverInitialised() {
		LysH264Decode decode = new LysH264Decode();
		// Destroying before init, and a second time after, must not throw.
		decode.destroy();
		decode.init();
		decode.destroy();
		decode.destroy();
	}

	@Test
	public void openLogSwitchesFfmpegLogOnAndOff() throws IOException {
		LysH264Decode decode = new LysH264Decode();
		decode.init();
		decode.openLog(true);
		decode.openLog(false);
		assertDecodes(decode, "h264");
	}

	@Test
	public void eachClassLoadPicksTheLibraryForThisCpu() {
		// The host running the tests is not ARMv6, and loading each class set its isloadh264.
		assertFalse(LysH264Decode.IsArmv6Cpu());
		assertTrue(LysH264Decode.isloadh264);
		// Not ARMv6: crypto_1_1 is missing here, so Streamtomp4 falls back to loading itself alone.
		assertFalse(Streamtomp4.IsArmv6Cpu());
		assertTrue(Streamtomp4.isloadh264);
	}
}
