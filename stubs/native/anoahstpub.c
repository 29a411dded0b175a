/*
 * Stand-in for libanoahstpub, the native stream publisher of com.veldatix.live.streampublisher.PushTask
 * (no registry serves it). It encodes nothing and opens no RTMP connection: it takes the frames, checks
 * their size against the source format, counts them and reports every call it gets, one line each, to
 * the file named by the Java system property "anoahstpub.log" (stderr when unset).
 * Built by build/android.sh into target/native, which the tests have on java.library.path.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <stdarg.h>
#include <stdint.h>
#include <string.h>

typedef struct {
    int srcW, srcH, srcFmt, frameBytes;
    long frames, pending, sent;
    char log[1024];
} Pub;

static void report(Pub *p, const char *fmt, ...) {
    FILE *f = (p && p->log[0]) ? fopen(p->log, "a") : NULL;
    va_list ap;
    va_start(ap, fmt);
    vfprintf(f ? f : stderr, fmt, ap);
    va_end(ap);
    fputc('\n', f ? f : stderr);
    if (f) fclose(f);
}

static void property(JNIEnv *env, const char *name, char *out, size_t len) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, name));
    out[0] = 0;
    if (value) {
        const char *s = (*env)->GetStringUTFChars(env, value, NULL);
        strncpy(out, s, len - 1);
        out[len - 1] = 0;
        (*env)->ReleaseStringUTFChars(env, value, s);
    }
}

static int frameBytes(int w, int h, int fmt) {
    return (fmt == 1 || fmt == 2) ? w * h * 4 : w * h * 3 / 2; /* ARGB/ABGR, else NV21/NV12/YUV420P */
}

JNIEXPORT jlong JNICALL Java_com_veldatix_live_streampublisher_PushTask_naNewInstance(JNIEnv *env, jobject self,
        jint srcW, jint srcH, jint srcFmt, jint dstW, jint dstH, jint rotate, jint dstPixFmt, jstring dstFmt,
        jstring url, jint bitrate, jint qmin, jint qmax, jint fps, jint gop) {
    Pub *p = calloc(1, sizeof(Pub));
    const char *f = dstFmt ? (*env)->GetStringUTFChars(env, dstFmt, NULL) : NULL;
    const char *u = url ? (*env)->GetStringUTFChars(env, url, NULL) : NULL;
    p->srcW = srcW; p->srcH = srcH; p->srcFmt = srcFmt;
    p->frameBytes = frameBytes(srcW, srcH, srcFmt);
    property(env, "anoahstpub.log", p->log, sizeof(p->log));
    report(p, "new src=%dx%d/%d dst=%dx%d/%d rotate=%d format=%s url=%s bitrate=%d q=%d-%d fps=%d gop=%d",
           srcW, srcH, srcFmt, dstW, dstH, dstPixFmt, rotate, f ? f : "", u ? u : "", bitrate, qmin, qmax, fps, gop);
    if (f) (*env)->ReleaseStringUTFChars(env, dstFmt, f);
    if (u) (*env)->ReleaseStringUTFChars(env, url, u);
    return (jlong) (intptr_t) p;
}

JNIEXPORT jint JNICALL Java_com_veldatix_live_streampublisher_PushTask_naAddFrame(JNIEnv *env, jobject self,
        jlong handle, jbyteArray img, jint t) {
    Pub *p = (Pub *) (intptr_t) handle;
    jsize len = img ? (*env)->GetArrayLength(env, img) : 0;
    if (!p || len < p->frameBytes) {
        report(p, "frame rejected bytes=%d want=%d", (int) len, p ? p->frameBytes : 0);
        return -1;
    }
    p->frames++;
    p->pending++;
    report(p, "frame %ld bytes=%d t=%d", p->frames, (int) len, t);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_veldatix_live_streampublisher_PushTask_naSend(JNIEnv *env, jobject self, jlong handle) {
    Pub *p = (Pub *) (intptr_t) handle;
    int n = (int) p->pending;
    if (n > 0) {
        p->sent += n;
        p->pending = 0;
        report(p, "send frames=%d", n);
    }
    return n;
}

JNIEXPORT jint JNICALL Java_com_veldatix_live_streampublisher_PushTask_naSendEnd(JNIEnv *env, jobject self, jlong handle) {
    Pub *p = (Pub *) (intptr_t) handle;
    report(p, "end frames=%ld sent=%ld", p->frames, p->sent);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_veldatix_live_streampublisher_PushTask_naFreeInstance(JNIEnv *env, jobject self, jlong handle) {
    Pub *p = (Pub *) (intptr_t) handle;
    report(p, "free");
    free(p);
    return 0;
}
