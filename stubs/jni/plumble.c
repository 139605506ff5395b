/*
 * Stand-in for the native library "Plumble" that org.cyvobex.mumbleclient.jni.NativeAudio loads:
 * its native methods, handed on to libopus (Debian's libopus-dev). Encoder and decoder handles
 * travel to Java as the struct pointer in a long.
 */
#include <jni.h>
#include <stdint.h>
#include <opus.h>

#define FN(name) Java_org_cyvobex_mumbleclient_jni_NativeAudio_##name

JNIEXPORT jlong JNICALL FN(opusEncoderCreate)(JNIEnv *env, jclass cls, jint sampleRate, jint channels, jint application)
{
	int error = 0;
	OpusEncoder *enc = opus_encoder_create(sampleRate, channels, application, &error);
	return error == OPUS_OK ? (jlong)(intptr_t)enc : 0;
}

JNIEXPORT jint JNICALL FN(opusEncoderCtl)(JNIEnv *env, jclass cls, jlong obj, jint id, jint value)
{
	return opus_encoder_ctl((OpusEncoder *)(intptr_t)obj, id, (opus_int32)value);
}

JNIEXPORT void JNICALL FN(opusEncoderDestroy)(JNIEnv *env, jclass cls, jlong obj)
{
	opus_encoder_destroy((OpusEncoder *)(intptr_t)obj);
}

JNIEXPORT jint JNICALL FN(opusEncode)(JNIEnv *env, jclass cls, jlong obj, jshortArray inputPcm,
		jint frameSizePerChannel, jbyteArray outputBuffer, jint maxBytes)
{
	jshort *pcm = (*env)->GetShortArrayElements(env, inputPcm, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, outputBuffer, NULL);
	int n = opus_encode((OpusEncoder *)(intptr_t)obj, pcm, frameSizePerChannel, (unsigned char *)out, maxBytes);
	(*env)->ReleaseByteArrayElements(env, outputBuffer, out, 0);
	(*env)->ReleaseShortArrayElements(env, inputPcm, pcm, JNI_ABORT);
	return n;
}

JNIEXPORT jlong JNICALL FN(opusDecoderCreate)(JNIEnv *env, jclass cls, jint sampleRate, jint channels)
{
	int error = 0;
	OpusDecoder *dec = opus_decoder_create(sampleRate, channels, &error);
	return error == OPUS_OK ? (jlong)(intptr_t)dec : 0;
}

JNIEXPORT void JNICALL FN(opusDecoderDestroy)(JNIEnv *env, jclass cls, jlong obj)
{
	opus_decoder_destroy((OpusDecoder *)(intptr_t)obj);
}

JNIEXPORT jint JNICALL FN(opusDecodeFloat)(JNIEnv *env, jclass cls, jlong obj, jbyteArray opusData, jint opusDataLength,
		jfloatArray outputPcm, jint frameSizePerChannel, jint decodeFec)
{
	jbyte *data = opusData ? (*env)->GetByteArrayElements(env, opusData, NULL) : NULL;
	jfloat *pcm = (*env)->GetFloatArrayElements(env, outputPcm, NULL);
	int n = opus_decode_float((OpusDecoder *)(intptr_t)obj, (const unsigned char *)data, opusDataLength,
			pcm, frameSizePerChannel, decodeFec);
	(*env)->ReleaseFloatArrayElements(env, outputPcm, pcm, 0);
	if (data)
		(*env)->ReleaseByteArrayElements(env, opusData, data, JNI_ABORT);
	return n;
}

JNIEXPORT jint JNICALL FN(opusPacketGetSamplesPerFrame)(JNIEnv *env, jclass cls, jbyteArray data, jint fs)
{
	jbyte *d = (*env)->GetByteArrayElements(env, data, NULL);
	int n = opus_packet_get_samples_per_frame((const unsigned char *)d, fs);
	(*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
	return n;
}

JNIEXPORT jint JNICALL FN(opusPacketGetChannels)(JNIEnv *env, jclass cls, jbyteArray data)
{
	jbyte *d = (*env)->GetByteArrayElements(env, data, NULL);
	int n = opus_packet_get_nb_channels((const unsigned char *)d);
	(*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
	return n;
}

JNIEXPORT jint JNICALL FN(opusPacketGetFrames)(JNIEnv *env, jclass cls, jbyteArray data, jint length)
{
	jbyte *d = (*env)->GetByteArrayElements(env, data, NULL);
	int n = opus_packet_get_nb_frames((const unsigned char *)d, length);
	(*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
	return n;
}
