/*
 * Stand-in for the maker's MP4 writer and FFmpeg command runner (libStreamtomp4.so), which can't
 * be had. It hands the work on to Debian's ffmpeg program, run as a child process (fork/exec, wait).
 * Only the natives that com.video.h264.Streamtomp4 calls are here.
 */
#include <fcntl.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

#define FFMPEG "ffmpeg", "-y", "-loglevel", "error"
#define RAW_VIDEO(fps, video) "-framerate", fps, "-f", "h264", "-i", video

/* Seconds in "HH:MM:SS.xx" at s, or -1. */
static double seconds(const char *s)
{
	int h, m;
	double sec;
	return s && sscanf(s, "%d:%d:%lf", &h, &m, &sec) == 3 ? h * 3600 + m * 60 + sec : -1;
}

/*
 * Runs ffmpeg with argv (argv[0] is the program's name, as in main) and returns its exit status.
 * With cls, it reads ffmpeg's stderr and tells cls.ffmpeg_progress the percent done, from the
 * Duration line and each time= report.
 */
static int run(char **argv, JNIEnv *env, jclass cls)
{
	int fd[2], status;
	if (cls && pipe(fd) < 0)
		return -1;
	pid_t pid = fork();
	if (pid == 0) {
		dup2(open("/dev/null", O_RDONLY), 0);
		if (cls)
			dup2(fd[1], 2);
		execvp("ffmpeg", argv);
		_exit(127);
	}
	if (cls) {
		close(fd[1]);
		jmethodID progress = (*env)->GetStaticMethodID(env, cls, "ffmpeg_progress", "(F)V");
		FILE *err = fdopen(fd[0], "r");
		char line[4096];
		size_t n = 0;
		double duration = -1;
		int c;
		while ((c = getc(err)) != EOF) {
			if (c != '\r' && c != '\n') {
				if (n < sizeof line - 1)
					line[n++] = c;
				continue;
			}
			line[n] = 0;
			n = 0;
			char *t = strstr(line, "Duration: ");
			if (t && duration <= 0)
				duration = seconds(t + 10);
			t = strstr(line, "time=");
			double time = t ? seconds(t + 5) : -1;
			if (duration > 0 && time >= 0 && !(*env)->ExceptionCheck(env))
				(*env)->CallStaticVoidMethod(env, cls, progress,
						(jfloat)(time < duration ? 100 * time / duration : 100));
		}
		fclose(err);
	}
	if (pid < 0 || waitpid(pid, &status, 0) < 0)
		return -1;
	return WIFEXITED(status) ? WEXITSTATUS(status) : -1;
}

static char *str(JNIEnv *env, jstring s)
{
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return copy;
}

/* The raw H.264 video, timed at frameRate, and the audio copied into the MP4 without re-encoding. */
JNIEXPORT jint JNICALL Java_com_video_h264_Streamtomp4_writemp4(JNIEnv *env, jclass cls,
		jstring videoname, jstring audioname, jstring mp4name, jint frameRate)
{
	char *video = str(env, videoname), *audio = str(env, audioname), *mp4 = str(env, mp4name), fps[16];
	snprintf(fps, sizeof fps, "%d", frameRate);
	char *toMp4[] = {FFMPEG, RAW_VIDEO(fps, video), "-i", audio, "-c", "copy", "-f", "mp4", mp4, NULL};
	int r = run(toMp4, env, NULL);
	free(video);
	free(audio);
	free(mp4);
	return r;
}

/* The video and the audio into MPEG-TS files first, then those two into the MP4. */
JNIEXPORT jint JNICALL Java_com_video_h264_Streamtomp4_writemp4Ex(JNIEnv *env, jclass cls, jstring videoname,
		jstring audioname, jstring videonameTs, jstring audionameTs, jstring mp4name, jint frameRate)
{
	char *video = str(env, videoname), *audio = str(env, audioname), *videoTs = str(env, videonameTs),
			*audioTs = str(env, audionameTs), *mp4 = str(env, mp4name), fps[16];
	snprintf(fps, sizeof fps, "%d", frameRate);
	char *toVideoTs[] = {FFMPEG, RAW_VIDEO(fps, video), "-c", "copy", "-f", "mpegts", videoTs, NULL};
	char *toAudioTs[] = {FFMPEG, "-i", audio, "-c", "copy", "-f", "mpegts", audioTs, NULL};
	char *toMp4[] = {FFMPEG, "-i", videoTs, "-i", audioTs, "-c", "copy", "-f", "mp4", mp4, NULL};
	int r = run(toVideoTs, env, NULL);
	if (r == 0)
		r = run(toAudioTs, env, NULL);
	if (r == 0)
		r = run(toMp4, env, NULL);
	free(video);
	free(audio);
	free(videoTs);
	free(audioTs);
	free(mp4);
	return r;
}

/* The maker's two variants differ in ways that this stand-in does not know of. */
JNIEXPORT jint JNICALL Java_com_video_h264_Streamtomp4_writemp4ExEx(JNIEnv *env, jclass cls, jstring videoname,
		jstring audioname, jstring videonameTs, jstring audionameTs, jstring mp4name, jint frameRate)
{
	return Java_com_video_h264_Streamtomp4_writemp4Ex(env, cls, videoname, audioname, videonameTs, audionameTs,
			mp4name, frameRate);
}

/* Runs the command line on the calling thread, then tells cls.ffmpeg_callback its exit status. */
JNIEXPORT jint JNICALL Java_com_video_h264_Streamtomp4_ffmpegExecute(JNIEnv *env, jclass cls, jint argc, jobjectArray args)
{
	char **argv = calloc(argc + 1, sizeof *argv);
	for (int i = 0; i < argc; i++) {
		jstring arg = (*env)->GetObjectArrayElement(env, args, i);
		argv[i] = str(env, arg);
		(*env)->DeleteLocalRef(env, arg);
	}
	int r = run(argv, env, cls);
	for (int i = 0; i < argc; i++)
		free(argv[i]);
	free(argv);
	if (!(*env)->ExceptionCheck(env))
		(*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "ffmpeg_callback", "(I)V"), r);
	return r;
}
