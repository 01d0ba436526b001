/*
 * Checks Streamtomp4 writing an MP4 from the raw H.264 and AAC test files, directly or through TS
 * files, and its ffmpegExecute runner: listener calls, failure on a missing input, a null command,
 * and commands given from inside a progress callback waiting their turn.
 */
package com.video.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Streamtomp4Test {
	/**
	 * Raw H.264 video and AAC audio inputs shared by every test.
	 */
	static final String VIDEO = "src/test/resources/red.h264";
	static final String AUDIO = "src/test/resources/sine.aac";

	/** An ftyp box first, then a video and a sound track's handler. */
	private static void assertMp4(String path) throws IOException {
		// ISO-8859-1 maps each byte to one char, so string offsets are byte offsets; bytes 4–7
		// hold the first box's type.
		String box = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.ISO_8859_1);
		assertEquals("ftyp", box.substring(4, 8));
		// In an hdlr box, eight bytes of version, flags and pre_defined come before the handler
		// type.
		assertTrue(box.contains("hdlr\0\0\0\0\0\0\0\0vide"));
		assertTrue(box.contains("hdlr\0\0\0\0\0\0\0\0soun"));
	}

	private static void assertTs(String path) throws IOException {
		// 0x47 is the MPEG-TS sync byte that starts each packet.
		assertEquals(0x47, Files.readAllBytes(Paths.get(path))[0]);
	}

	@Test
	public void streamwritemp4WritesVideoAndAudio() throws IOException {
		// 0 means the MP4 was written; 25 is the frame rate.
		assertEquals(0, new Streamtomp4().streamwritemp4(VIDEO, AUDIO, "target/write.mp4", 25));
		assertMp4("target/write.mp4");
	}

	@Test
	public void streamwritemp4ExGoesThroughTsFiles() throws IOException {
		Streamtomp4 writer = new Streamtomp4();
		assertEquals(0, writer.streamwritemp4Ex(VIDEO, AUDIO, "target/ex-v.ts", "target/ex-a.ts", "target/ex.mp4", 25));
		assertTs("target/ex-v.ts");
		assertTs("target/ex-a.ts");
		assertMp4("target/ex.mp4");
		assertEquals(0, writer.streamwritemp4ExEx(VIDEO, AUDIO, "target/exex-v.ts", "target/exex-a.ts", "target/exex.mp4", 25));
		assertMp4("target/exex.mp4");
	}

	@Test
	public void ffmpegExecuteRunsCommandsAndTellsTheListener() {
		List<String> heard = new ArrayList<>();
		// Outputs of commands given while another runs: the next is given once the first has begun.
		List<String> given = new ArrayList<>();
		// The listener is static, so it hears every later ffmpegExecute call.
		Streamtomp4.setsOnCmdExecListener(new Streamtomp4.OnCmdExecListener() {
			public void onProgress(float percent) {
				assertTrue(percent >= 0 && percent <= 100);
				heard.add("progress");
				// Once the first pending output exists, its command has begun; drop it and give
				// the next command from inside the callback.
				if (given.size() > 1 && new File(given.get(0)).exists()) {
					given.remove(0);
					Streamtomp4.ffmpegExecute(new String[] {"ffmpeg", "-y", "-i", AUDIO, given.get(0)});
				}
			}

			public void onSuccess() {
				heard.add("success");
			}

			public void onFailure() {
				heard.add("failure");
			}
		});
		// Deleted first, so the checks below see only this run's output.
		new File("target/one.wav").delete();
		new File("target/two.wav").delete();
		Streamtomp4.ffmpegExecute(new String[] {"ffmpeg", "-y", "-i", AUDIO, "target/one.wav"});
		Streamtomp4.ffmpegExecute(new String[] {"ffmpeg", "-y", "-i", AUDIO, "target/two.wav"});
		assertTrue(new File("target/one.wav").length() > 0);
		assertTrue(new File("target/two.wav").length() > 0);
		assertEquals("progress", heard.get(0));
		assertEquals(2, heard.stream().filter("success"::equals).count());
		assertFalse(heard.contains("failure"));

		heard.clear();
		// A missing input brings only onFailure, with no progress.
		Streamtomp4.ffmpegExecute(new String[] {"ffmpeg", "-y", "-i", "target/missing.aac", "target/three.wav"});
		assertEquals(List.of("failure"), heard);
		heard.clear();
		// A null command calls the listener not at all.
		Streamtomp4.ffmpegExecute(null);
		assertTrue(heard.isEmpty());

		// "two" is given while "one" runs, and "three" while "two" runs: each waits its turn.
		for (String name : List.of("one", "two", "three")) {
			// given stays empty until here, so the hook in onProgress did nothing for the calls
			// above.
			new File("target/" + name + ".wav").delete();
			given.add("target/" + name + ".wav");
		}
		Streamtomp4.ffmpegExecute(new String[] {"ffmpeg", "-y", "-i", AUDIO, "target/one.wav"});
		assertTrue(new File("target/three.wav").length() > 0);
		// Three commands ran, yet success is heard once, as the last call.
		assertEquals(1, heard.stream().filter("success"::equals).count());
		assertEquals("success", heard.get(heard.size() - 1));
	}
}
