/* libzalnezo_edge_color: the project's own logic (not a stand-in) that picks the colour of one edge
 * band of the rendered page for RenderedEdgeColor.select(Bitmap, double density).
 *
 * RenderedEdgeColor hands over each band turned so that the edge runs along the bitmap's width.
 * The band's colour is the one that every row holds on all of its length but at most 4 dp (and at
 * most a quarter of it): anti-aliasing or the end of a scrollbar may cross an edge, text or an
 * image may not. The answer is that colour as 0xAARRGGBB (non-negative), or -1 for none: no such
 * colour, an empty band, or a fully transparent one (nothing painted). */
#include <jni.h>
#include <stdint.h>

JNIEXPORT jlong JNICALL
Java_com_zalnezo_webview_android_geckoview_webview_zalnezo_1webview_RenderedEdgeColor_select(
        JNIEnv *env, jclass type, jobject bitmap, jdouble density) {
    (void) type;
    if (bitmap == NULL) {
        return -1;
    }
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jint width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    jint height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    if ((*env)->ExceptionCheck(env) || width <= 0 || height <= 0 || width > INT32_MAX / height) {
        return -1;
    }
    jintArray array = (*env)->NewIntArray(env, width * height);
    if (array == NULL) {
        return -1;
    }
    /* getPixels answers unpremultiplied ARGB, row by row. */
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V"),
            array, 0, width, 0, 0, width, height);
    if ((*env)->ExceptionCheck(env)) {
        return -1;
    }
    jint *pixels = (*env)->GetIntArrayElements(env, array, NULL);
    if (pixels == NULL) {
        return -1;
    }

    /* A colour that passes the row test below holds most of the band, so the majority vote finds it. */
    uint32_t candidate = 0;
    jlong votes = 0;
    for (jlong i = 0; i < (jlong) width * height; i++) {
        uint32_t pixel = (uint32_t) pixels[i];
        if (votes == 0) {
            candidate = pixel;
            votes = 1;
        } else {
            votes += pixel == candidate ? 1 : -1;
        }
    }

    double fourDp = 4.0 * (density > 0 ? density : 1.0) + 0.5;
    jint allowed = fourDp < width / 4 ? (jint) fourDp : width / 4;
    jlong color = (candidate >> 24) == 0 ? -1 : (jlong) candidate;
    for (jint row = 0; row < height && color >= 0; row++) {
        jint others = 0;
        for (jint x = 0; x < width; x++) {
            others += (uint32_t) pixels[row * width + x] != candidate;
        }
        if (others > allowed) {
            color = -1;
        }
    }
    (*env)->ReleaseIntArrayElements(env, array, pixels, JNI_ABORT);
    (*env)->DeleteLocalRef(env, array);
    return color;
}
