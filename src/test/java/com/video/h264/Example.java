package com.video.h264;

import android.os.Handler;
import android.os.Looper;

import com.Player.Core.PlayerCore;
import com.video.VideoFrameInfor;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library as an app uses it: decodes a folder of H.264 frame files, then writes an MP4 from a
 * raw video file and an audio file. Run by the README's command; -Dframes, -Dvideo, -Daudio, -Dfps
 * and -Dmp4 change its inputs and output.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		File[] frames = new File(System.getProperty("frames", "src/test/resources/h264")).listFiles();
		// 1, 2, ..., 10: shorter names first.
		Arrays.sort(frames, Comparator.comparing(File::getName, Comparator.comparing(String::length)
				.thenComparing(Comparator.naturalOrder())));
		LysH264Decode decode = LysH264Decode.createDecodeByType(new PlayerCore(), 0, new Handler(Looper.getMainLooper()));
		ByteBuffer rgb = ByteBuffer.allocate(1920 * 1080 * 2);
		for (File frame : frames) {
			ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(frame.toPath()));
			VideoFrameInfor info = decode.DecodeOneFrame(in, in.capacity(), rgb, 0);
			System.out.println(frame.getName() + ": " + info.VideoWidth + "x" + info.VideoHeight + ", "
					+ info.DecodeLength + " bytes of RGB565");
		}
		decode.destroy();

		String mp4 = System.getProperty("mp4", "target/example.mp4");
		int res = new Streamtomp4().streamwritemp4(System.getProperty("video", "src/test/resources/red.h264"),
				System.getProperty("audio", "src/test/resources/sine.aac"), mp4, Integer.getInteger("fps", 25));
		System.out.println("streamwritemp4 " + mp4 + ": " + res + (res == 0 ? " (written)" : " (failed)"));
	}
}
