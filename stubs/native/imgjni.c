/*
 * Stand-in for the missing native library imgjni (ImageProc.SmoothIntArray), built for the JVM
 * that the tests run on: a box blur of the given radius over w*h ARGB pixels, each channel averaged
 * over the pixels of the square around it that lie inside the image.
 */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT void JNICALL Java_com_dalsanix_cherrymusic_utils_ImageProc_SmoothIntArray(JNIEnv *env, jclass cls,
        jintArray buf, jintArray output, jint w, jint h, jint radius) {
    jint *in = (*env)->GetIntArrayElements(env, buf, NULL);
    jint *out = (*env)->GetIntArrayElements(env, output, NULL);
    unsigned int *row = malloc(sizeof(unsigned int) * w * h);
    /* horizontal pass into row, then vertical pass into out */
    for (int pass = 0; pass < 2; pass++) {
        const unsigned int *src = pass == 0 ? (const unsigned int *) in : row;
        unsigned int *dst = pass == 0 ? row : (unsigned int *) out;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                unsigned long sum[4] = {0, 0, 0, 0};
                int count = 0;
                for (int d = -radius; d <= radius; d++) {
                    int sx = pass == 0 ? x + d : x, sy = pass == 0 ? y : y + d;
                    if (sx < 0 || sx >= w || sy < 0 || sy >= h) continue;
                    unsigned int p = src[sy * w + sx];
                    for (int c = 0; c < 4; c++) sum[c] += (p >> (c * 8)) & 0xff;
                    count++;
                }
                unsigned int v = 0;
                for (int c = 0; c < 4; c++) v |= (unsigned int) (sum[c] / count) << (c * 8);
                dst[y * w + x] = v;
            }
        }
    }
    free(row);
    (*env)->ReleaseIntArrayElements(env, buf, in, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, output, out, 0);
}
