/*
 * Wraps a native H.264 decoder library behind H264DecodeInterface. The static block picks which
 * native library to load by reading /proc/cpuinfo. After that, an instance gets a native handle
 * from init or initEx, takes encoded data through DecodeOneFrame or DecodeOneFrameEx, reads
 * converted pictures through Yuv2Rgb or GetYuv, and frees the handle with destroy. The handle and
 * two reused VideoFrameInfor objects are shared instance state, and the instance methods that
 * touch the handle are synchronized. createDecodeByType turns a stream type and the player's
 * hardware-decode setting into an initEx mode, and posts whether hardware decoding is supported to
 * a listener through a Handler.
 */
package com.video.h264;

import android.os.Handler;
import android.util.Log;

import com.Player.Core.PlayGlCore;
import com.Player.Core.PlayerCore;
import com.Player.Core.Utils.HardDecodeTools;
import com.video.VideoFrameInfor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.regex.Pattern;

public class LysH264Decode implements H264DecodeInterface 
{

	/**
	 * Set to true once the static block has loaded a decoder library.
	 */
	public static boolean isloadh264 = false;
	static
	{
		
		if(isloadh264 == false){
			try{
				
				// On a CPU that IsArmv6Cpu reports as ARMv6, only the older LysFastH264Decode
				// library is loaded. Every other CPU, Intel included, tries LysH264Decode.
				if(IsArmv6Cpu() == true){
					Log.e("user armv6", "user armv6 old decordlib \n" );		
					System.loadLibrary("LysFastH264Decode");
				}else{
					Log.e("user armv7", "user armv7 new decordlib start \n" );	
					System.loadLibrary("LysH264Decode");
				}
				isloadh264 = true;
			}catch(UnsatisfiedLinkError e){
				e.printStackTrace();
				Log.e("have no new decord \n", "have no new decord user old decordlib again \n" );	
				// Fallback when the preferred library is missing. If this load also fails, its
				// UnsatisfiedLinkError escapes the static initializer and the class cannot be
				// used.
				System.loadLibrary("LysFastH264Decode");
				isloadh264 = true;
			}
		}else{
			Log.e("have load decordlib \n", "have load decordlib \n" );	
		}
		
	}
	/**
	 * -1 means no native decoder: before init or initEx, and again after destroy. Yuv2Rgb and
	 * GetYuv return zeroed info while it is -1.
	 */
	private long decodeHandle = -1;
	
	/**
	 * Returned by both DecodeOneFrame and Yuv2Rgb. Callers get this same object back on every
	 * call, so each call overwrites the values the last caller received.
	 */
	private VideoFrameInfor outFrameInfo = new VideoFrameInfor(); 
	/**
	 * Returned only by GetYuv, so a YUV query does not overwrite the RGB frame info.
	 */
	private VideoFrameInfor yuvFrameInfo = new VideoFrameInfor(); 
	public static native void load_ffmpeg(String lib);
	public static native long L264Decode_Init();
	public static native long L264Decode_InitEx(int mecode);
	/**
	 * As a static synchronized method, it locks on the class, so these handle creations run one at
	 * a time across all instances.
	 */
	public static native synchronized long L264Decode_InitExEx(int num,int mecode);

	public static native int L264Decode_DecodeFrame(long H264decode,byte[] InBuff, int InLength, byte[] OutBuff, int OutLength, int YUV2RGB);
	public static native int L264Decode_DecodeFrameEx(long H264decode,byte[] InBuff, int InLength);
	public static native int L264Decode_End(long H264decode);
	
	public static native int GetPictureWidth(long H264decode);
	public static native int GetPictureHeight(long H264decode);
	public static native int GetPictureNum(long H264decode);
	public static native int GetPictureType(long decodeID);

	public static native void YUV2RGB444(long H264decode,byte[] OutBuff);
	public static native void YUV2RGB555(long H264decode,byte[] OutBuff);
	public static native void YUV2RGB565(long H264decode,byte[] OutBuff);
	public static native void YUV2RGB888(long H264decode,byte[] OutBuff);
	public static native void YUV2BGR888(long H264decode,byte[] OutBuff);
	public static native void YUV2RGB32(long H264decode,byte[] OutBuff);
	public static native void YUV2BGR32(long H264decode,byte[] OutBuff);
	public static native int L264YUV2RGB(long H264decode,byte[] OutBuff, int YUV2RGB);
	public static native void L264GetYUV(long H264decode,byte[] OutBuff);
	public static native void openFFmpegLog(int isprint);
	
	public static native int yuv420PDecodeToRGB565(byte[] InBuff, byte[] OutBuff, int w, int h);
	
	
	/**
	 * It is nonzero by default, so countCpus runs only after setDecodeNums(0). init only logs the
	 * value, and initEx passes PlayerCore.decodeCpuNums to the native side instead.
	 */
	public int cpunum = 2;
	
	/**
	 * Counts the entries under /sys/devices/system/cpu whose whole name is cpu plus one digit. For
	 * example, cpu0 through cpu7 gives 8, while cpufreq, cpuidle and cpu10 are not counted. Any
	 * exception gives 1.
	 */
	private int countCpus() {
	    try {
	        // Get directory containing CPU info
	        File dir = new File("/sys/devices/system/cpu/");
	        class CpuFilter implements FileFilter {
	            @Override
	            public boolean accept(File pathname) {
	                // Check if filename is "cpu", followed by a single digit number
	                if(Pattern.matches("cpu[0-9]", pathname.getName())) {
	                    return true;
	                }
	                return false;
	            }
	        }

	        // Filter to only list the devices we care about
	        File[] files = dir.listFiles(new CpuFilter());
	        // If listFiles returns null (the directory is unreadable), this throws a
	        // NullPointerException, which the catch below turns into 1.
	        Log.d("CPU Count: ", "CPU Count: "+files.length);
	        // Return the number of cores (virtual CPU devices)
	        return files.length;
	    } catch(Exception e) {
	        // Print exception
	        Log.d("CPU Count: ", "CPU Count: Failed.");
	        e.printStackTrace();
	        // Default to return 1 core
	        return 1;
	    }
	}
	/* (non-Javadoc)
	 * @see com.video.h264.H264DecodeInterface#init()
	 */
	@Override
	public synchronized int init()
	{
		
		try
		{
			if(cpunum == 0){
				cpunum = countCpus();
			}
			Log.d("init CPU Count: ",
					"CPU Count: " + cpunum);
			// Mode 1 is fixed here. If the native library lacks this entry point, the
			// UnsatisfiedLinkError falls through to the plain Init.
			decodeHandle = L264Decode_InitEx(1);
		}
		catch(UnsatisfiedLinkError e)
		{
			e.printStackTrace();
			decodeHandle = L264Decode_Init();
		}
		// Returns 0 on both paths; the handle value is not checked.
		return 0;
	}
	
	@Override
	public synchronized int initEx(int mecode)
	{
		
		try
		{
			if(cpunum == 0){
				cpunum = countCpus();
			}
			// The FFmpeg library is named by its full path, built from PlayerCore's native
			// directory and file name, and it must be loaded before the decoder is created. If
			// either native call is missing, control falls to L264Decode_Init, which ignores
			// mecode.
			load_ffmpeg(PlayerCore.nativeLibraryDir + File.separator + PlayerCore.nativeLibraryName);
			decodeHandle = L264Decode_InitExEx(PlayerCore.decodeCpuNums,mecode);
			Log.d("L264Decode_InitExEx",
					"L264Decode_InitExEx finish:"+mecode );
		}
		catch(UnsatisfiedLinkError e)
		{
			e.printStackTrace();
			decodeHandle = L264Decode_Init();
		}
		return 0;
	}
	
	/* (non-Javadoc)
	 * @see com.video.h264.H264DecodeInterface#DecodeOneFrame(java.nio.ByteBuffer, int, java.nio.ByteBuffer, int)
	 */
	@Override
	public synchronized VideoFrameInfor DecodeOneFrame(ByteBuffer pInBuffer,int Length ,ByteBuffer pOutBuffer,int FMT_RGB)
	{
		// array() needs heap buffers with an accessible backing array: direct or read-only buffers
		// throw. The whole array is passed and position is ignored, so the data must start at
		// index 0.
		byte[] inData = pInBuffer.array();
		byte[] outData = pOutBuffer.array();
		// The full output array length is passed as the capacity, and FMT_RGB selects the native
		// colour conversion. A positive result is the number of output bytes, after which the
		// picture size is read from the same handle.
		int outDecodeLength = L264Decode_DecodeFrame(decodeHandle, inData, Length, outData, outData.length, FMT_RGB);
		if(outDecodeLength > 0)
		{
			outFrameInfo.DecodeLength = outDecodeLength;
			outFrameInfo.VideoWidth = GetPictureWidth(decodeHandle);
			outFrameInfo.VideoHeight = GetPictureHeight(decodeHandle);
		}
		else
		{
			// A zero or negative result clears all three fields, so callers can test DecodeLength
			// > 0 to know whether a picture was produced.
			outFrameInfo.DecodeLength = 0;
			outFrameInfo.VideoWidth = 0;
			outFrameInfo.VideoHeight = 0;
		}
		return outFrameInfo;
	}
	

	
	/* (non-Javadoc)
	 * @see com.video.h264.H264DecodeInterface#destroy()
	 */
	@Override
	public synchronized void destroy()
	{
		L264Decode_End(decodeHandle);
		decodeHandle = -1;
	}
	
	/* (non-Javadoc)
	 * @see com.video.h264.H264DecodeInterface#DecodeOneFrameEx(java.nio.ByteBuffer, int)
	 */
	@Override
	public synchronized int DecodeOneFrameEx(ByteBuffer pInBuffer,int Length)
	{
		// Decodes without converting and returns the native result as is. The picture is fetched
		// afterwards through Yuv2Rgb or GetYuv on the same handle.
		return L264Decode_DecodeFrameEx(decodeHandle, pInBuffer.array(), Length);
	}
	/* (non-Javadoc)
	 * @see com.video.h264.H264DecodeInterface#Yuv2Rgb(java.nio.ByteBuffer, int)
	 */
	@Override
	public synchronized VideoFrameInfor Yuv2Rgb(ByteBuffer pOutBuffer,int FMT_RGB)
	{
		if(-1 == decodeHandle)
		{
			outFrameInfo.VideoWidth = 0;
			outFrameInfo.VideoHeight = 0;
			outFrameInfo.DecodeLength = 0;
			Log.d("DecodeOneFrameEx","-1 == H264decode " );
			return outFrameInfo;
		}
		// The native return value is not used; the length below is derived from the picture size
		// instead.
		L264YUV2RGB(decodeHandle,pOutBuffer.array(),FMT_RGB);
		outFrameInfo.VideoWidth = GetPictureWidth();
		outFrameInfo.VideoHeight = GetPictureHeight();
		// Assumes 2 bytes per pixel, whatever FMT_RGB asked for. For example, 640x480 gives
		// 614400.
		outFrameInfo.DecodeLength = outFrameInfo.VideoHeight * outFrameInfo.VideoWidth * 2;
		return outFrameInfo;
	}
	/* (non-Javadoc)
	 * @see com.video.h264.H264DecodeInterface#GetPictureHeight()
	 */
	@Override
	public synchronized int GetPictureHeight()
	{
		return GetPictureHeight(decodeHandle);
	}
	/* (non-Javadoc)
	 * @see com.video.h264.H264DecodeInterface#GetPictureWidth()
	 */
	@Override
	public synchronized int GetPictureWidth()
	{
		return GetPictureWidth(decodeHandle);
	}
	/**
	 * Scans /proc/cpuinfo for "key: value" lines and returns true only when the last vendor seen
	 * is ARM and the last version number seen is 6. A read error stops the scan but keeps what was
	 * parsed so far.
	 */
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
					// Blank lines and values that themselves contain a colon split into more or
					// fewer than two parts, so they are skipped.
					if (a.length != 2)
						continue;
					String k = a[0].trim();
					String v = a[1].trim();
					// Only this key is matched case-sensitively; the other three keys ignore case.
					if (k.compareTo(s) == 0) {
						String num = "";
						// Reads the digits right after "ARMv": "ARMv6-compatible processor rev 7
						// (v6l)" gives num "6". When "ARMv" is absent, indexOf gives -1, so the
						// scan starts at index 3 and usually finds no digits.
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
						// Any Processor line sets ARM, even when no version digits were found. In
						// that case no keeps its previous value.
						ma = "ARM";
						if (num.length() != 0)
							no = Integer.parseInt(num);
					} else if (k.compareToIgnoreCase(f) == 0) {
						if (v.contains("neon"))
							neon = "neon";
					} else if (k.compareToIgnoreCase(md) == 0) {
						// An Intel model name switches the vendor to INTEL, so the result is false
						// unless a later Processor line sets ARM again.
						if (v.contains("Intel")) {
							ma = "INTEL";
							neon = "atom";
						}
					} else if (k.compareToIgnoreCase(fm) == 0) {
						// A non-numeric family throws NumberFormatException. That ends the scan
						// through the outer catch, keeping the values set so far.
						no = Integer.parseInt(v);
					}
				}
			} finally {
				// The readers are closed in the finally block, so they are released even when
				// parsing throws.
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
	/* (non-Javadoc)
	 * @see com.video.h264.H264DecodeInterface#GetYuv(java.nio.ByteBuffer)
	 */
	@Override
	public synchronized VideoFrameInfor GetYuv(ByteBuffer pOutBuffer)
	{
		if(-1 == decodeHandle)
		{
			yuvFrameInfo.VideoWidth = 0;
			yuvFrameInfo.VideoHeight = 0;
			yuvFrameInfo.DecodeLength = 0;
			Log.d("DecodeOneFrameEx","-1 == H264decode " );
			return yuvFrameInfo;
		}
		L264GetYUV(decodeHandle, pOutBuffer.array());
		yuvFrameInfo.VideoWidth = GetPictureWidth();
		yuvFrameInfo.VideoHeight = GetPictureHeight();
		// YUV 4:2:0 size, with full-size luma plus two quarter-size chroma planes. For example,
		// 640x480 gives 460800. The multiplication happens before the division, so an odd product
		// truncates: 3x3 gives 13.
		yuvFrameInfo.DecodeLength = yuvFrameInfo.VideoWidth*yuvFrameInfo.VideoHeight*3/2;
		return yuvFrameInfo;
	}

	/* (non-Javadoc)
	 * @see com.video.h264.H264DecodeInterface#setDecodeNums(int)
	 */
	@Override
	public void setDecodeNums(int decodeNums){
		// Not synchronized; it only stores the value that init and initEx read when it is 0.
		cpunum = decodeNums;
	}
	
	@Override
	public void openLog(boolean isPrint)
	{
		// The native side takes an int flag: 1 to print, 0 to stay silent.
		openFFmpegLog( isPrint?1:0);
	}
	/**
	 * Type 2 is handled as 3. Type 0 uses mode 5 when hardware decoding is on and supported, and 0
	 * otherwise. Type 4 uses 6 in that case, and 4 otherwise. Types 3 and 1 pass through
	 * unchanged. Any other type returns a decoder whose initEx was never called, so its handle is
	 * still -1.
	 */
	public static LysH264Decode createDecodeByType(final PlayerCore playercore,int type,Handler handler){// type: 2 == 3
		int codetype = type;
		if(type == 2){
			codetype = 3;
		}
		LysH264Decode decode = new LysH264Decode();
		if(playercore.GetOpenLog())
		{
			Log.d("OpenLog","L264Decode_InitExEx new LysH264Decode()");
		}
		if(playercore.GetOpenFFmpegLog())
		{
			decode.openLog(true);
		}
		int res = -1;
		if(codetype == 0){
			if(playercore.isHardwareDecode()){
				if(HardDecodeTools.getSupportDecoder(true))
				{
					decode.initEx(5);
					if(playercore.supportHardDecodeInterface != null){
						// The listener call is posted so it runs on the Handler's thread rather
						// than the caller's. It receives the mode and whether the hardware decoder
						// is supported.
						handler.post(new Runnable() {
							@Override
							public void run() {
								playercore.supportHardDecodeInterface.isSupportHardDecode(5, true);
							}
						});
						
					}
				}
				else
				{
					decode.initEx(0);
					if(playercore.supportHardDecodeInterface != null){
						handler.post(new Runnable() {
							@Override
							public void run() {
								playercore.supportHardDecodeInterface.isSupportHardDecode(5, false);
							}
						});
					}
					// After falling back to software mode 0, the player's hardware flag is cleared
					// so that later code sees software decoding.
					playercore.setHardwareDecode(false,null);
				}
			}else{
				decode.initEx(0);
			}
			
		}else if(codetype == 4){
			if(playercore.isHardwareDecode()){
				if(HardDecodeTools.getSupportDecoder(false))
				{
					res = decode.initEx(6);
					if(playercore.supportHardDecodeInterface != null){
						handler.post(new Runnable() {
							@Override
							public void run() {
								playercore.supportHardDecodeInterface.isSupportHardDecode(6, true);
							}
						});
						
					}
				}
				else
				{
					playercore.setHardwareDecode(false,null);
					if(playercore.supportHardDecodeInterface != null){
						handler.post(new Runnable() {
							@Override
							public void run() {
								playercore.supportHardDecodeInterface.isSupportHardDecode(6, false);
							}
						});
						
					}
					res = decode.initEx(4);
				}
			}
			else
			{
				res = decode.initEx(4);
			}
			// The decoder is returned as null only when initEx reports -1.
			if( res == -1)
			{
				decode = null;
			}
		}else if(codetype == 3){
			decode.initEx(3);
		}else if(codetype == 1){
			decode.initEx(1);
		}
		return decode;
	}
	
	/**
	 * Same mapping as the PlayerCore overload, but for PlayGlCore, and it never turns on FFmpeg
	 * logging.
	 */
	public static LysH264Decode createDecodeByType(final PlayGlCore playercore,int type,Handler handler){// type: 2 == 3
		int codetype = type;
		if(type == 2){
			codetype = 3;
		}
		LysH264Decode decode = new LysH264Decode();
		if(playercore.GetOpenLog())
		{
			Log.d("OpenLog","L264Decode_InitExEx new LysH264Decode()");
		}
		int res = -1;
		if(codetype == 0){
			if(playercore.isHardwareDecode()){
				if(HardDecodeTools.getSupportDecoder(true))
				{
					decode.initEx(5);
					if(playercore.supportHardDecodeInterface != null){
						handler.post(new Runnable() {
							@Override
							public void run() {
								playercore.supportHardDecodeInterface.isSupportHardDecode(5, true);
							}
						});
						
					}
				}
				else
				{
					decode.initEx(0);
					if(playercore.supportHardDecodeInterface != null){
						handler.post(new Runnable() {
							@Override
							public void run() {
								playercore.supportHardDecodeInterface.isSupportHardDecode(5, false);
							}
						});
					}
					playercore.setHardwareDecode(false,null);
				}
			}else{
				decode.initEx(0);
			}
			
		}else if(codetype == 4){
			if(playercore.isHardwareDecode()){
				if(HardDecodeTools.getSupportDecoder(false))
				{
					res = decode.initEx(6);
					if(playercore.supportHardDecodeInterface != null){
						handler.post(new Runnable() {
							@Override
							public void run() {
								playercore.supportHardDecodeInterface.isSupportHardDecode(6, true);
							}
						});
						
					}
				}
				else
				{
					playercore.setHardwareDecode(false,null);
					if(playercore.supportHardDecodeInterface != null){
						handler.post(new Runnable() {
							@Override
							public void run() {
								playercore.supportHardDecodeInterface.isSupportHardDecode(6, false);
							}
						});
						
					}
					res = decode.initEx(4);
				}
			}
			else
			{
				res = decode.initEx(4);
			}
			if( res == -1)
			{
				decode = null;
			}
		}else if(codetype == 3){
			decode.initEx(3);
		}else if(codetype == 1){
			decode.initEx(1);
		}
		return decode;
	}
	
}
