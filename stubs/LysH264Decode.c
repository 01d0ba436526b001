/*
 * Stand-in for the maker's native decoder library (libLysH264Decode.so), which can't be had.
 * It hands the work on to FFmpeg's libavcodec (H.264/H.265) and libswscale (RGB565, YUV 4:2:0).
 * Only the natives that com.video.h264.LysH264Decode calls are here.
 * A handle is a Decoder pointer; -1 is a decoder never initialised, and answers as no decoder.
 */
#include <dlfcn.h>
#include <jni.h>
#include <limits.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <libavcodec/avcodec.h>
#include <libavutil/imgutils.h>
#include <libswscale/swscale.h>

typedef struct {
	AVCodecContext *ctx;
	AVPacket *pkt;
	AVFrame *picture; /* the current picture */
	AVFrame *frame;
	struct SwsContext *sws;
} Decoder;

static Decoder *decoder(jlong h)
{
	return h == -1 || h == 0 ? NULL : (Decoder *)(intptr_t)h;
}

/* mecode 4 and 6 decode H.265, every other H.264; 5 and 6 (hardware) decode in software here. */
static jlong open_decoder(int threads, int mecode)
{
	const AVCodec *codec = avcodec_find_decoder(mecode == 4 || mecode == 6 ? AV_CODEC_ID_HEVC : AV_CODEC_ID_H264);
	Decoder *d = calloc(1, sizeof *d);
	d->ctx = avcodec_alloc_context3(codec);
	d->ctx->thread_count = threads;
	/* Slice threads only, so each frame's picture comes out of its own call. */
	d->ctx->thread_type = FF_THREAD_SLICE;
	d->ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;
	if (!codec || avcodec_open2(d->ctx, codec, NULL) < 0) {
		avcodec_free_context(&d->ctx);
		free(d);
		return -1;
	}
	d->pkt = av_packet_alloc();
	d->picture = av_frame_alloc();
	d->frame = av_frame_alloc();
	return (jlong)(intptr_t)d;
}

/* The first len bytes as one packet: 1 when a picture came out, 0 when none yet, negative on error. */
static int decode(JNIEnv *env, Decoder *d, jbyteArray in, jint len)
{
	if (!d)
		return -1;
	if (len <= 0)
		return 0;
	if (av_new_packet(d->pkt, len) < 0)
		return -1;
	(*env)->GetByteArrayRegion(env, in, 0, len, (jbyte *)d->pkt->data);
	int r = (*env)->ExceptionCheck(env) ? -1 : avcodec_send_packet(d->ctx, d->pkt);
	av_packet_unref(d->pkt);
	if (r < 0)
		return r;
	r = avcodec_receive_frame(d->ctx, d->frame);
	if (r == AVERROR(EAGAIN))
		return 0;
	if (r < 0)
		return r;
	av_frame_unref(d->picture);
	av_frame_move_ref(d->picture, d->frame);
	return 1;
}

/* The current picture in fmt, rows without padding, into out, at most max bytes; returns the bytes written. */
static int convert(JNIEnv *env, Decoder *d, jbyteArray out, jint max, enum AVPixelFormat fmt)
{
	AVFrame *p = d ? d->picture : NULL;
	if (!p || !p->width)
		return 0;
	uint8_t *data[4];
	int linesize[4];
	int size = av_image_alloc(data, linesize, p->width, p->height, fmt, 1);
	if (size < 0)
		return 0;
	d->sws = sws_getCachedContext(d->sws, p->width, p->height, p->format,
			p->width, p->height, fmt, SWS_POINT, NULL, NULL, NULL);
	if (!d->sws)
		size = 0;
	else
		sws_scale(d->sws, (const uint8_t *const *)p->data, p->linesize, 0, p->height, data, linesize);
	jsize n = (*env)->GetArrayLength(env, out);
	if (size > n)
		size = n;
	if (size > max)
		size = max;
	(*env)->SetByteArrayRegion(env, out, 0, size, (jbyte *)data[0]);
	av_freep(&data[0]);
	return size;
}

JNIEXPORT void JNICALL Java_com_video_h264_LysH264Decode_load_1ffmpeg(JNIEnv *env, jclass cls, jstring lib)
{
	const char *path = (*env)->GetStringUTFChars(env, lib, NULL);
	/* When it can't be opened, decoding goes on with the FFmpeg that this library links. */
	if (!dlopen(path, RTLD_NOW | RTLD_GLOBAL))
		fprintf(stderr, "load_ffmpeg: %s\n", dlerror());
	(*env)->ReleaseStringUTFChars(env, lib, path);
}

JNIEXPORT jlong JNICALL Java_com_video_h264_LysH264Decode_L264Decode_1Init(JNIEnv *env, jclass cls)
{
	return open_decoder(1, 0);
}

JNIEXPORT jlong JNICALL Java_com_video_h264_LysH264Decode_L264Decode_1InitEx(JNIEnv *env, jclass cls, jint mecode)
{
	return open_decoder(1, mecode);
}

JNIEXPORT jlong JNICALL Java_com_video_h264_LysH264Decode_L264Decode_1InitExEx(JNIEnv *env, jclass cls, jint num, jint mecode)
{
	return open_decoder(num, mecode);
}

JNIEXPORT jint JNICALL Java_com_video_h264_LysH264Decode_L264Decode_1DecodeFrameEx(JNIEnv *env, jclass cls,
		jlong h, jbyteArray in, jint len)
{
	return decode(env, decoder(h), in, len);
}

/* Decodes, then writes the picture as RGB565 (for any yuv2rgb, as L264YUV2RGB does), at most outLength bytes:
 * the bytes written, 0 without a picture. */
JNIEXPORT jint JNICALL Java_com_video_h264_LysH264Decode_L264Decode_1DecodeFrame(JNIEnv *env, jclass cls,
		jlong h, jbyteArray in, jint len, jbyteArray out, jint outLength, jint yuv2rgb)
{
	int r = decode(env, decoder(h), in, len);
	return r == 1 ? convert(env, decoder(h), out, outLength, AV_PIX_FMT_RGB565LE) : r;
}

/* RGB565 for any fmt, as the Java side counts 2 bytes a pixel. */
JNIEXPORT jint JNICALL Java_com_video_h264_LysH264Decode_L264YUV2RGB(JNIEnv *env, jclass cls, jlong h, jbyteArray out, jint fmt)
{
	return convert(env, decoder(h), out, INT_MAX, AV_PIX_FMT_RGB565LE);
}

JNIEXPORT void JNICALL Java_com_video_h264_LysH264Decode_L264GetYUV(JNIEnv *env, jclass cls, jlong h, jbyteArray out)
{
	convert(env, decoder(h), out, INT_MAX, AV_PIX_FMT_YUV420P);
}

JNIEXPORT jint JNICALL Java_com_video_h264_LysH264Decode_GetPictureWidth(JNIEnv *env, jclass cls, jlong h)
{
	return decoder(h) ? decoder(h)->picture->width : 0;
}

JNIEXPORT jint JNICALL Java_com_video_h264_LysH264Decode_GetPictureHeight(JNIEnv *env, jclass cls, jlong h)
{
	return decoder(h) ? decoder(h)->picture->height : 0;
}

JNIEXPORT jint JNICALL Java_com_video_h264_LysH264Decode_L264Decode_1End(JNIEnv *env, jclass cls, jlong h)
{
	Decoder *d = decoder(h);
	if (!d)
		return -1;
	avcodec_free_context(&d->ctx);
	av_packet_free(&d->pkt);
	av_frame_free(&d->picture);
	av_frame_free(&d->frame);
	sws_freeContext(d->sws);
	free(d);
	return 0;
}

JNIEXPORT void JNICALL Java_com_video_h264_LysH264Decode_openFFmpegLog(JNIEnv *env, jclass cls, jint isprint)
{
	av_log_set_level(isprint ? AV_LOG_INFO : AV_LOG_QUIET);
}
