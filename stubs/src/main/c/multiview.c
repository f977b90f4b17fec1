/*
 * Stand-in for the native multiview view-synthesis library (lib.so, loaded with System.loadLibrary("")
 * by NativeMultiviewLibImpl and Sharpener). The viewpoint pattern is made here; the pixel work is
 * handed to the Java class standin.multiview.MultiviewLib.
 */
#include <jni.h>
#include <stdlib.h>

#define IMG "Lcom/welterex/androidsdk/photoformat/MultiviewImage;"
#define BMP "Landroid/graphics/Bitmap;"

static jclass mv_class(JNIEnv *env) {
    return (*env)->FindClass(env, "standin/multiview/MultiviewLib");
}

static jmethodID mv_method(JNIEnv *env, jclass cls, const char *name, const char *sig) {
    return cls ? (*env)->GetStaticMethodID(env, cls, name, sig) : NULL;
}

/* Positions spread evenly over the baseline from the primary view (0) to the second one (1). */
JNIEXPORT void JNICALL Java_com_welterex_androidsdk_sbs_NativeMultiviewLibImpl_getEvenlySpacedViewpointPatternFixedFov(
        JNIEnv *env, jobject self, jfloatArray pattern) {
    jsize n = (*env)->GetArrayLength(env, pattern);
    jfloat *x = (*env)->GetFloatArrayElements(env, pattern, NULL);
    for (jsize i = 0; i < n; i++) x[i] = n == 1 ? 0.f : (jfloat) i / (jfloat) (n - 1);
    (*env)->ReleaseFloatArrayElements(env, pattern, x, 0);
}

/* Stereo (network or not) and mono images get their info the same way here. */
static void populate(JNIEnv *env, jobject image) {
    jclass c = mv_class(env);
    jmethodID m = mv_method(env, c, "populateDisparityInfo", "(" IMG ")V");
    if (m) (*env)->CallStaticVoidMethod(env, c, m, image);
}

JNIEXPORT void JNICALL Java_com_welterex_androidsdk_sbs_NativeMultiviewLibImpl_populateDisparityInfo(
        JNIEnv *env, jobject self, jobject image, jboolean isNNStereo) {
    populate(env, image);
}

JNIEXPORT void JNICALL Java_com_welterex_androidsdk_sbs_NativeMultiviewLibImpl_nativePopulateMonoDisparityInfo(
        JNIEnv *env, jobject self, jobject image) {
    populate(env, image);
}

JNIEXPORT jobject JNICALL Java_com_welterex_androidsdk_sbs_NativeMultiviewLibImpl_synthesizeViews(
        JNIEnv *env, jobject self, jobject image, jfloatArray x, jfloat offset, jboolean cutover) {
    jclass c = mv_class(env);
    jmethodID m = mv_method(env, c, "synthesizeViews", "(" IMG "[FF)" IMG);
    return m ? (*env)->CallStaticObjectMethod(env, c, m, image, x, offset) : NULL;
}

JNIEXPORT jobject JNICALL Java_com_welterex_androidsdk_sbs_NativeMultiviewLibImpl_toTiledBitmap(
        JNIEnv *env, jobject self, jobject image) {
    jclass c = mv_class(env);
    jmethodID m = mv_method(env, c, "toTiledBitmap", "(" IMG ")" BMP);
    return m ? (*env)->CallStaticObjectMethod(env, c, m, image) : NULL;
}

JNIEXPORT void JNICALL Java_com_welterex_androidsdk_sbs_Sharpener_nativeUnsharpMask(
        JNIEnv *env, jobject self, jobject bitmap, jfloat radius, jfloat strength) {
    jclass c = mv_class(env);
    jmethodID m = mv_method(env, c, "unsharpMask", "(" BMP "FF)V");
    if (m) (*env)->CallStaticVoidMethod(env, c, m, bitmap, (jdouble) radius, (jdouble) strength);
}

JNIEXPORT void JNICALL Java_com_welterex_androidsdk_sbs_MultiviewSynthesizer2_nativeCrash(JNIEnv *env, jobject self) {
    abort();
}
