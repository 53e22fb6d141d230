/*
 * Stand-in for the game's native library libtopgamesdk: it implements the native methods that
 * com.sdk.platform.Platform declares. It keeps the platform variable and the apk/obb paths it is
 * given, answers the data version (the version in the obb name "main.<ver>.<pkg>.obb", else 0),
 * reports download state 0, and nativeDeleteJsonFile calls back Platform.deleteJsonFile.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static int platformVariable = 0;
static char apkPath[4096];
static char obbPath[4096];

static void keep(JNIEnv *env, jstring from, char *to, size_t size) {
    to[0] = '\0';
    if (from == NULL) return;
    const char *text = (*env)->GetStringUTFChars(env, from, NULL);
    snprintf(to, size, "%s", text);
    (*env)->ReleaseStringUTFChars(env, from, text);
}

JNIEXPORT jstring JNICALL Java_com_sdk_platform_Platform_nativeGetAppDataVersion(JNIEnv *env, jclass cls) {
    long version = 0;
    const char *name = strrchr(obbPath, '/');
    name = name ? name + 1 : obbPath;
    if (sscanf(name, "main.%ld.", &version) != 1) version = 0;
    char text[32];
    snprintf(text, sizeof text, "%ld", version);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT void JNICALL Java_com_sdk_platform_Platform_nativeSetApkPath(JNIEnv *env, jclass cls, jstring apk, jstring obb) {
    keep(env, apk, apkPath, sizeof apkPath);
    keep(env, obb, obbPath, sizeof obbPath);
    printf("native: apk path %s, obb path %s\n", apkPath, obbPath);
    fflush(stdout);
}

JNIEXPORT jstring JNICALL Java_com_sdk_platform_Platform_nativeGetPlatformVariable(JNIEnv *env, jclass cls) {
    char text[16];
    snprintf(text, sizeof text, "%d", platformVariable);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT void JNICALL Java_com_sdk_platform_Platform_nativeSetPlatformVariable(JNIEnv *env, jclass cls, jint flag) {
    platformVariable = flag;
}

JNIEXPORT jint JNICALL Java_com_sdk_platform_Platform_nativeGetDownloadState(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT void JNICALL Java_com_sdk_platform_Platform_nativeDeleteJsonFile(JNIEnv *env, jclass cls) {
    jmethodID deleteJsonFile = (*env)->GetStaticMethodID(env, cls, "deleteJsonFile", "()V");
    if (deleteJsonFile != NULL) (*env)->CallStaticVoidMethod(env, cls, deleteJsonFile);
}
