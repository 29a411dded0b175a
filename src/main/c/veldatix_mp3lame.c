/* libveldatix_mp3lame: the JNI side of com.veldatix.lame.SimpleLame over the LAME encoder (libmp3lame). */
#include <jni.h>
#include <lame/lame.h>

static lame_global_flags *glf;

JNIEXPORT void JNICALL Java_com_veldatix_lame_SimpleLame_init(JNIEnv *env, jclass cls, jint inSampleRate,
        jint outChannel, jint outSampleRate, jint outBitrate, jint quality) {
    if (glf != NULL) lame_close(glf);
    glf = lame_init();
    lame_set_in_samplerate(glf, inSampleRate);
    lame_set_num_channels(glf, outChannel);
    lame_set_out_samplerate(glf, outSampleRate);
    lame_set_brate(glf, outBitrate);
    lame_set_quality(glf, quality);
    lame_init_params(glf);
}

JNIEXPORT jint JNICALL Java_com_veldatix_lame_SimpleLame_encode(JNIEnv *env, jclass cls, jshortArray buffer_l,
        jshortArray buffer_r, jint samples, jbyteArray mp3buf) {
    if (glf == NULL) return -1;
    jshort *l = (*env)->GetShortArrayElements(env, buffer_l, NULL);
    jshort *r = (*env)->GetShortArrayElements(env, buffer_r, NULL);
    jsize size = (*env)->GetArrayLength(env, mp3buf);
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    int n = lame_encode_buffer(glf, l, r, samples, (unsigned char *) out, size);
    (*env)->ReleaseShortArrayElements(env, buffer_l, l, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, buffer_r, r, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    return n;
}

JNIEXPORT jint JNICALL Java_com_veldatix_lame_SimpleLame_flush(JNIEnv *env, jclass cls, jbyteArray mp3buf) {
    if (glf == NULL) return -1;
    jsize size = (*env)->GetArrayLength(env, mp3buf);
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    int n = lame_encode_flush(glf, (unsigned char *) out, size);
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    return n;
}

JNIEXPORT void JNICALL Java_com_veldatix_lame_SimpleLame_close(JNIEnv *env, jclass cls) {
    if (glf != NULL) lame_close(glf);
    glf = NULL;
}
