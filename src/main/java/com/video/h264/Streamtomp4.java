/*
 * Loads native muxing libraries and exposes three native writemp4 variants, which take separate
 * video and audio file names plus an MP4 name and a frame rate. It also runs ffmpeg command lines
 * one at a time. ffmpegExecute queues an argv and starts it at once only when nothing is running.
 * The completion callback removes the finished command and starts the next, or reports success or
 * failure to the single static listener once the queue is empty. The queue, currentCmd and the
 * listener are static state, and the queue updates happen under a lock on TAG.
 */
package com.video.h264;

import android.util.Log;

import com.Player.Source.LogOut;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Streamtomp4 {

	private final static String TAG = "Streamtomp4";

	public static boolean isloadh264 = false;

	/**
	 * onProgress comes from ffmpeg_progress. onSuccess and onFailure fire only when the queue has
	 * drained, and they are based on the return code of the last command.
	 */
	public static interface OnCmdExecListener{

		void onProgress(float percent);

		void onSuccess();

		void onFailure();

	}

	/**
	 * One listener is shared by every queued command; setting a new one replaces it for all of
	 * them.
	 */
	private static OnCmdExecListener cmdExecListener;


	/**
	 * The argv array that was last started, later compared by reference with the polled queue
	 * head.
	 */
	private static String[] currentCmd;

	/**
	 * The running command stays at the head until its callback runs, and later commands wait
	 * behind it.
	 */
	private static ConcurrentLinkedQueue<String[]> cmdQueue = new ConcurrentLinkedQueue<>();

	static {


		if (isloadh264 == false) {
			try {

				if (IsArmv6Cpu() == true) {
					Log.e("user armv6", "user armv6 old decordlib \n");
					System.loadLibrary("Streamtomp4");
				} else {
					Log.e("user armv7", "user armv7 new decordlib start \n");
					// On non-ARMv6 CPUs, the crypto, ssl and umffmpeg libraries are loaded before
					// Streamtomp4. If any of these loads fails, only Streamtomp4 is loaded again.
					System.loadLibrary("crypto_1_1");
					System.loadLibrary("ssl_1_1");

					System.loadLibrary("umffmpeg");
					System.loadLibrary("Streamtomp4");
					Log.e("user armv7", "user armv7 new ok.... \n");
				}
				isloadh264 = true;
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
				Log.e("have no new decord \n",
						"have no new decord user old decordlib again \n");
				System.loadLibrary("Streamtomp4");
				isloadh264 = true;
			}
		} else {
			Log.e("have load decordlib \n", "have load decordlib \n");
		}

	}

	/**
	 * Each instance wrapper forwards to the matching static native and returns its int result
	 * unchanged.
	 */
	public int streamwritemp4(String videoname, String audioname, String mp4name,
			int frameRate) {
		return writemp4(videoname, audioname, mp4name, frameRate);
	}

	public int streamwritemp4Ex(String videoname, String audioname, String videonameTs, String audionameTs, String mp4name,
						int frameRate) {
		return writemp4Ex(videoname, audioname, videonameTs, audionameTs, mp4name, frameRate);
	}

	public int streamwritemp4ExEx(String videoname, String audioname, String videonameTs, String audionameTs, String mp4name,
							int frameRate) {
		return writemp4ExEx(videoname, audioname, videonameTs, audionameTs, mp4name, frameRate);
	}

	
	public static final native int writemp4(String videoname,
			String audioname, String mp4name, int frameRate);

	public static final native int writemp4Ex(String videoname,
										  String audioname , String videonameTs, String audionameTs,String mp4name, int frameRate);

	public static final native int writemp4ExEx(String videoname,
											  String audioname , String videonameTs, String audionameTs,String mp4name, int frameRate);

	public static native int ffmpegExecute(int argc, String[] argv);

	public static native void ffmpegExecuteLog(int print);

	public static void ffmpegExecute(String[] argv) {
		if(argv!=null){
			// TAG is the lock that ffmpeg_callback also takes, so adding a command and starting
			// the next one cannot interleave.
			synchronized (TAG) {
				cmdQueue.offer(argv);
				// A size of 1 after offer means the queue was empty and nothing was running. For
				// example, A is started at once and B waits with size 2. When A's callback runs,
				// it polls A, finds it equal to currentCmd, and starts B, which it peeks at.
				if (cmdQueue.size() == 1) {
					currentCmd=argv;
					ffmpegExecute(argv.length, argv);
				}
				// Logs the last argument; an empty argv throws ArrayIndexOutOfBoundsException
				// here.
				LogOut.d(TAG, "ffmpegExecute queues.size=" +  cmdQueue.size()+",out="+argv[argv.length-1]);
			}
		}


	}

	/**
	 * Not guarded by the TAG lock; the new listener takes effect for the next callback that reads
	 * it.
	 */
	public static void setsOnCmdExecListener(OnCmdExecListener listener) {
		cmdExecListener=listener;
	}

	public static boolean IsArmv6Cpu() {
		String s = "Processor";
		String f = "Features";
		String md = "model name";
		String fm = "cpu family";
		String st, ma = null;
		int no = 0;
		try {
			FileInputStream fis = new FileInputStream("/proc/cpuinfo");
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(isr);
			try {
				String neon = null;
				while ((st = br.readLine()) != null) {
					String[] a = st.split(":");
					if (a.length != 2)
						continue;
					String k = a[0].trim();
					String v = a[1].trim();
					if (k.compareTo(s) == 0) {
						String num = "";
						int i = v.indexOf("ARMv") + 4;
						while (i < v.length()) {
							String t = v.charAt(i) + "";
							if (t.matches("\\d"))
								num += t;
							else
								break;
							i++;
						}
						Log.e("Phone Cpu", "Cpu Name is " + v);
						ma = "ARM";
						if (num.length() != 0)
							no = Integer.parseInt(num);
					} else if (k.compareToIgnoreCase(f) == 0) {
						if (v.contains("neon"))
							neon = "neon";
					} else if (k.compareToIgnoreCase(md) == 0) {
						if (v.contains("Intel")) {
							ma = "INTEL";
							neon = "atom";
						}
					} else if (k.compareToIgnoreCase(fm) == 0) {
						no = Integer.parseInt(v);
					}
				}
			} finally {
				br.close();
				isr.close();
				fis.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (ma != null) {
			Log.e("cpuname \n", "cpuname is " + ma + " NO. is " + no);
			if ("ARM".equals(ma) && no == 6) {
				return true;
			}
		}
		return false;
	}


	// Called from native code when a command has finished; starts the next queued command
	public static void ffmpeg_callback(int ret) {
		synchronized (TAG) {
			LogOut.d(TAG, " ffmpeg_callback queues size=" +  cmdQueue.size()+",ffmpeg_callback:"+ret );
			String[] cmd = cmdQueue.poll();
			// Arrays compare by identity. If the head is the command that just finished, it is
			// dropped and the next one, left at the head while it runs, is started.
			if(currentCmd!=null && currentCmd.equals(cmd)){
				cmd  = cmdQueue.peek();
			}
			// When the polled entry is not currentCmd, that polled entry itself is started, even
			// though it has already been removed from the queue.
			currentCmd=cmd;
			if(cmd==null) {
				if(cmdExecListener!=null){
					// Only the final command's return code is reported, so a failure in an earlier
					// queued command does not reach the listener.
					if(ret==0){
						cmdExecListener.onSuccess();
					}else{
						cmdExecListener.onFailure();
					}
				}

			}else{
				LogOut.d(TAG, "ffmpeg_callback out=" + cmd[cmd.length-1]);
				ffmpegExecute(cmd.length, cmd);
			}


		}


	}

	/**
	 * Forwarded outside the lock; progress is dropped while no listener is set.
	 */
	public static void ffmpeg_progress(float percent) {
		if(cmdExecListener!=null){
			cmdExecListener.onProgress(percent);
		}
	}




}
