/*
 * Natives of com.welterex.androidsdk.sbs.video.BitmapConverter: bitmaps to and from the network's
 * float tensors, and the disparity map arithmetic of the stereo pipeline. Bitmaps are read and
 * written through their Java getPixels/setPixels, as ARGB ints in row-major order.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define JNI_NAME(name) Java_com_welterex_androidsdk_sbs_video_BitmapConverter_##name

#define R(c) (((c) >> 16) & 0xff)
#define G(c) (((c) >> 8) & 0xff)
#define B(c) ((c) & 0xff)
#define GRAY(c) ((R(c) + G(c) + B(c)) / (3.0f * 255.0f))

static int clamp255(float v)
{
    int i = (int) lrintf(v);
    return i < 0 ? 0 : (i > 255 ? 255 : i);
}

static jint size_of(JNIEnv *env, jobject bitmap, const char *getter)
{
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    return (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, getter, "()I"));
}

/* getPixels or setPixels of the whole bitmap through the given int array. */
static void transfer(JNIEnv *env, jobject bitmap, jintArray array, int w, int h, const char *method)
{
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID id = (*env)->GetMethodID(env, cls, method, "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, id, array, 0, w, 0, 0, w, h);
}

/* Returns the pixels of a w x h bitmap in a malloc'ed buffer, or NULL with a Java exception pending. */
static jint *read_pixels(JNIEnv *env, jobject bitmap, int w, int h)
{
    jintArray array = (*env)->NewIntArray(env, w * h);
    if (array == NULL)
        return NULL;
    transfer(env, bitmap, array, w, h, "getPixels");
    jint *pixels = malloc(sizeof(jint) * (size_t) (w * h + 1));
    if (!(*env)->ExceptionCheck(env))
        (*env)->GetIntArrayRegion(env, array, 0, w * h, pixels);
    (*env)->DeleteLocalRef(env, array);
    if ((*env)->ExceptionCheck(env))
    {
        free(pixels);
        return NULL;
    }
    return pixels;
}

/* Writes the pixels to the bitmap (which must be mutable) and frees them. */
static void write_pixels(JNIEnv *env, jobject bitmap, jint *pixels, int w, int h)
{
    jintArray array = (*env)->NewIntArray(env, w * h);
    if (array != NULL)
    {
        (*env)->SetIntArrayRegion(env, array, 0, w * h, pixels);
        transfer(env, bitmap, array, w, h, "setPixels");
        (*env)->DeleteLocalRef(env, array);
    }
    free(pixels);
}

/* RGB as floats in 0..1, three per pixel in the tensor's (height, width, channel) order. */
JNIEXPORT void JNICALL JNI_NAME(convertBitmapToFloatArray)(JNIEnv *env, jclass cls, jobject src, jfloatArray dst)
{
    int w = size_of(env, src, "getWidth"), h = size_of(env, src, "getHeight");
    jint *pixels = read_pixels(env, src, w, h);
    if (pixels == NULL)
        return;
    float *floats = malloc(sizeof(float) * (size_t) (3 * w * h + 1));
    for (int i = 0; i < w * h; i++)
    {
        floats[3 * i] = R(pixels[i]) / 255.0f;
        floats[3 * i + 1] = G(pixels[i]) / 255.0f;
        floats[3 * i + 2] = B(pixels[i]) / 255.0f;
    }
    (*env)->SetFloatArrayRegion(env, dst, 0, 3 * w * h, floats);
    free(floats);
    free(pixels);
}

/*
 * The reverse: an array of three floats per pixel gives RGB, one float per pixel (the network's
 * disparity output) gives gray. Values are clamped to 0..1; alpha is opaque.
 */
JNIEXPORT void JNICALL JNI_NAME(convertFloatArrayToBitmap)(JNIEnv *env, jclass cls, jfloatArray src, jobject dst)
{
    int w = size_of(env, dst, "getWidth"), h = size_of(env, dst, "getHeight");
    int n = w * h, channels = (*env)->GetArrayLength(env, src) >= 3 * n ? 3 : 1;
    float *floats = malloc(sizeof(float) * (size_t) (channels * n + 1));
    (*env)->GetFloatArrayRegion(env, src, 0, channels * n, floats);
    if ((*env)->ExceptionCheck(env))
    {
        free(floats);
        return;
    }
    jint *pixels = malloc(sizeof(jint) * (size_t) (n + 1));
    for (int i = 0; i < n; i++)
    {
        int r = clamp255(floats[channels * i] * 255.0f);
        int g = channels == 3 ? clamp255(floats[3 * i + 1] * 255.0f) : r;
        int b = channels == 3 ? clamp255(floats[3 * i + 2] * 255.0f) : r;
        pixels[i] = (jint) (0xff000000u | (unsigned) (r << 16 | g << 8 | b));
    }
    free(floats);
    write_pixels(env, dst, pixels, w, h);
}

/* dst += src per colour channel, saturating at 255; alpha of dst is kept. */
JNIEXPORT void JNICALL JNI_NAME(addDisparityMaps)(JNIEnv *env, jclass cls, jobject dst, jobject src)
{
    int w = size_of(env, dst, "getWidth"), h = size_of(env, dst, "getHeight");
    jint *a = read_pixels(env, dst, w, h);
    if (a == NULL)
        return;
    jint *b = read_pixels(env, src, w, h);
    if (b == NULL)
    {
        free(a);
        return;
    }
    for (int i = 0; i < w * h; i++)
    {
        a[i] = (jint) (((unsigned) a[i] & 0xff000000u)
                       | (unsigned) (clamp255(R(a[i]) + R(b[i])) << 16 | clamp255(G(a[i]) + G(b[i])) << 8
                                     | clamp255(B(a[i]) + B(b[i]))));
    }
    free(b);
    write_pixels(env, dst, a, w, h);
}

/* Every colour channel times decay, in place; alpha is kept. */
JNIEXPORT void JNICALL JNI_NAME(decayDisparityMap)(JNIEnv *env, jclass cls, jobject bitmap, jfloat decay)
{
    int w = size_of(env, bitmap, "getWidth"), h = size_of(env, bitmap, "getHeight");
    jint *p = read_pixels(env, bitmap, w, h);
    if (p == NULL)
        return;
    for (int i = 0; i < w * h; i++)
    {
        p[i] = (jint) (((unsigned) p[i] & 0xff000000u)
                       | (unsigned) (clamp255(R(p[i]) * decay) << 16 | clamp255(G(p[i]) * decay) << 8
                                     | clamp255(B(p[i]) * decay)));
    }
    write_pixels(env, bitmap, p, w, h);
}

/* Population standard deviation of the gray values, in 0..1 units. */
JNIEXPORT jfloat JNICALL JNI_NAME(calculateStdDeviation)(JNIEnv *env, jclass cls, jobject bitmap)
{
    int w = size_of(env, bitmap, "getWidth"), h = size_of(env, bitmap, "getHeight");
    jint *p = read_pixels(env, bitmap, w, h);
    if (p == NULL || w * h == 0)
    {
        free(p);
        return 0.0f;
    }
    double sum = 0.0, squares = 0.0;
    for (int i = 0; i < w * h; i++)
    {
        double v = GRAY(p[i]);
        sum += v;
        squares += v * v;
    }
    free(p);
    double mean = sum / (w * h), variance = squares / (w * h) - mean * mean;
    return (jfloat) sqrt(variance > 0.0 ? variance : 0.0);
}

/*
 * The horizontal shift s (up to a quarter of the width either way) for which right(x) best matches
 * left(x + s), by mean absolute gray difference over the overlap, as a fraction of the width: the
 * convergence that brings the two views together. Ties go to the smaller shift.
 */
JNIEXPORT jfloat JNICALL JNI_NAME(calculateReconvergence)(JNIEnv *env, jclass cls, jobject left, jobject right)
{
    int w = size_of(env, left, "getWidth"), h = size_of(env, left, "getHeight");
    jint *l = read_pixels(env, left, w, h);
    if (l == NULL)
        return 0.0f;
    jint *r = read_pixels(env, right, w, h);
    if (r == NULL || w == 0)
    {
        free(l);
        free(r);
        return 0.0f;
    }
    float *gl = malloc(sizeof(float) * (size_t) (w * h)), *gr = malloc(sizeof(float) * (size_t) (w * h));
    for (int i = 0; i < w * h; i++)
    {
        gl[i] = GRAY(l[i]);
        gr[i] = GRAY(r[i]);
    }
    int best = 0;
    double bestCost = INFINITY;
    for (int k = 0; k <= w / 4 * 2; k++)
    {
        int s = (k + 1) / 2 * (k % 2 ? 1 : -1); /* 0, 1, -1, 2, -2, ... */
        int from = s < 0 ? -s : 0, to = s > 0 ? w - s : w;
        double cost = 0.0;
        for (int y = 0; y < h; y++)
            for (int x = from; x < to; x++)
                cost += fabs(gr[y * w + x] - gl[y * w + x + s]);
        cost /= (double) (to - from) * h;
        if (cost < bestCost)
        {
            bestCost = cost;
            best = s;
        }
    }
    free(gl);
    free(gr);
    free(l);
    free(r);
    return (jfloat) best / (jfloat) w;
}
