/*
 * Stand-in for the native library "path" that com.welnora.ApkPatch loads (System.loadLibrary("path")):
 * its two JNI functions hand the work to the bsdiff/bspatch of io.sigpipe:jbsdiff (Maven Central),
 * BSDIFF40 patches with bzip2, through io.sigpipe.jbsdiff.ui.FileUI. Built by build/android.sh into
 * target/native/libpath.so. Each returns JNI_FALSE when the Java side throws.
 */
#include <jni.h>

static jobject file(JNIEnv *env, jstring path) {
    jclass cls = (*env)->FindClass(env, "java/io/File");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;)V");
    return (*env)->NewObject(env, cls, init, path);
}

static jboolean run(JNIEnv *env, const char *method, jstring a, jstring b, jstring c) {
    jclass ui = (*env)->FindClass(env, "io/sigpipe/jbsdiff/ui/FileUI");
    if (ui == NULL) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    jmethodID m = (*env)->GetStaticMethodID(env, ui, method, "(Ljava/io/File;Ljava/io/File;Ljava/io/File;)V");
    (*env)->CallStaticVoidMethod(env, ui, m, file(env, a), file(env, b), file(env, c));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

/* make(input, output, patch): output = input with patch applied */
JNIEXPORT jboolean JNICALL Java_com_welnora_ApkPatch_make(JNIEnv *env, jclass cls, jstring input, jstring output, jstring patch) {
    return run(env, "patch", input, output, patch);
}

/* diff(oldApk, newApk, patch): patch = the difference from oldApk to newApk */
JNIEXPORT jboolean JNICALL Java_com_welnora_ApkPatch_diff(JNIEnv *env, jclass cls, jstring oldApk, jstring newApk, jstring patch) {
    return run(env, "diff", oldApk, newApk, patch);
}
