/*
 * Stand-in for android-gif-drawable's native library pl_droidsonroids_gif (the package's Java classes
 * are the real ones from Maven Central), built with gcc for the JVM that the tests run on. It holds only
 * the GifInfoHandle natives that the app's GIF views reach. It reads the GIF's own blocks (screen size,
 * frames, each frame's delay from its graphic control extension, the loop count of the NETSCAPE2.0
 * extension, 1 without it) from a path, a file descriptor at an offset, bytes or a stream; input that
 * isn't a GIF throws the package's GifIOException, so the views show the plain image instead. renderFrame
 * steps to the next frame and returns its delay, or -1 once all loops have played, so animations end and
 * their listeners fire. No pixels are decoded (the renderer is not rebuilt): the frame buffer stays as it is.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <stdint.h>

#define OPEN_FAILED 101
#define READ_FAILED 102
#define NOT_GIF_FILE 103
#define WRONG_RECORD 107
#define NO_FRAMES 1000
#define INVALID_SCR_DIMS 1001

typedef struct {
    int width, height;
    int frames;
    int *delays;
    int loop_count;
    int index;
    int loop;
    int completed;
} GifInfo;

static void throw_gif_error(JNIEnv *env, int code) {
    jclass cls = (*env)->FindClass(env, "pl/droidsonroids/gif/GifIOException");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(I)V");
    (*env)->Throw(env, (jthrowable) (*env)->NewObject(env, cls, init, code));
}

static size_t skip_sub_blocks(const unsigned char *d, size_t n, size_t p) {
    while (p < n && d[p] != 0) p += d[p] + 1;
    return p + 1;
}

static size_t skip_color_table(unsigned char packed, size_t p) {
    return (packed & 0x80) ? p + (3 << ((packed & 7) + 1)) : p;
}

/* Reads the blocks of a whole GIF held in d; returns 0 or the package's error code. */
static int parse(const unsigned char *d, size_t n, GifInfo *g) {
    if (n < 13 || (memcmp(d, "GIF87a", 6) != 0 && memcmp(d, "GIF89a", 6) != 0)) return NOT_GIF_FILE;
    g->width = d[6] | d[7] << 8;
    g->height = d[8] | d[9] << 8;
    if (g->width == 0 || g->height == 0) return INVALID_SCR_DIMS;
    g->loop_count = 1;
    int delay = 0, capacity = 0;
    size_t p = skip_color_table(d[10], 13);
    while (p < n && d[p] != 0x3B) {
        unsigned char type = d[p++];
        if (type == 0x21 && p < n) {
            unsigned char label = d[p++];
            if (label == 0xF9 && p + 4 < n && d[p] == 4) {
                delay = (d[p + 2] | d[p + 3] << 8) * 10;
            } else if (label == 0xFF && p + 16 < n && d[p] == 11 && memcmp(d + p + 1, "NETSCAPE2.0", 11) == 0
                    && d[p + 13] == 1) {
                g->loop_count = d[p + 14] | d[p + 15] << 8;
            }
            p = skip_sub_blocks(d, n, p);
        } else if (type == 0x2C && p + 10 <= n) {
            p = skip_sub_blocks(d, n, skip_color_table(d[p + 8], p + 9) + 1);
            if (g->frames == capacity) {
                capacity = capacity ? capacity * 2 : 8;
                g->delays = realloc(g->delays, capacity * sizeof(int));
            }
            g->delays[g->frames++] = delay;
            delay = 0;
        } else if (g->frames > 0) {
            break;
        } else {
            return WRONG_RECORD;
        }
    }
    return g->frames > 0 ? 0 : NO_FRAMES;
}

static jlong open_bytes(JNIEnv *env, unsigned char *data, size_t n) {
    GifInfo *g = calloc(1, sizeof(GifInfo));
    int error = parse(data, n, g);
    free(data);
    if (error != 0) {
        free(g->delays);
        free(g);
        throw_gif_error(env, error);
        return 0;
    }
    g->index = -1;
    return (jlong) (intptr_t) g;
}

/* Reads from fd at offset to its end. */
static jlong open_descriptor(JNIEnv *env, int fd, long long offset) {
    size_t n = 0, capacity = 1 << 16;
    unsigned char *data = malloc(capacity);
    ssize_t r;
    while ((r = pread(fd, data + n, capacity - n, offset + n)) > 0) {
        n += r;
        if (n == capacity) data = realloc(data, capacity *= 2);
    }
    if (r < 0) {
        free(data);
        throw_gif_error(env, READ_FAILED);
        return 0;
    }
    return open_bytes(env, data, n);
}

#define GIF(ptr) ((GifInfo *) (intptr_t) (ptr))
#define HANDLE(name) Java_pl_droidsonroids_gif_GifInfoHandle_##name

JNIEXPORT jlong JNICALL HANDLE(openFile)(JNIEnv *env, jclass cls, jstring path, jboolean justMetaData) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (file == NULL) {
        throw_gif_error(env, OPEN_FAILED);
        return 0;
    }
    jlong ptr = open_descriptor(env, fileno(file), 0);
    fclose(file);
    return ptr;
}

JNIEXPORT jlong JNICALL HANDLE(openFd)(JNIEnv *env, jclass cls, jobject descriptor, jlong offset, jboolean justMetaData) {
    jclass fdClass = (*env)->GetObjectClass(env, descriptor);
    int fd = (*env)->GetIntField(env, descriptor, (*env)->GetFieldID(env, fdClass, "fd", "I"));
    return open_descriptor(env, fd, offset);
}

JNIEXPORT jlong JNICALL HANDLE(openByteArray)(JNIEnv *env, jclass cls, jbyteArray bytes, jboolean justMetaData) {
    jsize n = (*env)->GetArrayLength(env, bytes);
    unsigned char *data = malloc(n > 0 ? n : 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *) data);
    return open_bytes(env, data, n);
}

JNIEXPORT jlong JNICALL HANDLE(openStream)(JNIEnv *env, jclass cls, jobject stream, jboolean justMetaData) {
    jmethodID read = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, stream), "read", "([B)I");
    jbyteArray buffer = (*env)->NewByteArray(env, 8192);
    size_t n = 0, capacity = 1 << 16;
    unsigned char *data = malloc(capacity);
    jint r;
    while ((r = (*env)->CallIntMethod(env, stream, read, buffer)) > 0) {
        if (n + r > capacity) data = realloc(data, capacity *= 2);
        (*env)->GetByteArrayRegion(env, buffer, 0, r, (jbyte *) data + n);
        n += r;
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        free(data);
        throw_gif_error(env, READ_FAILED);
        return 0;
    }
    return open_bytes(env, data, n);
}

JNIEXPORT void JNICALL HANDLE(free)(JNIEnv *env, jclass cls, jlong ptr) {
    if (ptr == 0) return;
    free(GIF(ptr)->delays);
    free(GIF(ptr));
}

JNIEXPORT jlong JNICALL HANDLE(renderFrame)(JNIEnv *env, jclass cls, jlong ptr, jobject bitmap) {
    GifInfo *g = GIF(ptr);
    if (g == NULL || g->completed) return -1;
    if (g->index == g->frames - 1) {
        g->loop++;
        if (g->loop_count != 0 && g->loop >= g->loop_count) {
            g->completed = 1;
            return -1;
        }
        g->index = 0;
    } else {
        g->index++;
    }
    return g->delays[g->index];
}

JNIEXPORT jint JNICALL HANDLE(getLoopCount)(JNIEnv *env, jclass cls, jlong ptr) {
    return ptr == 0 ? 0 : GIF(ptr)->loop_count;
}

JNIEXPORT jint JNICALL HANDLE(getDuration)(JNIEnv *env, jclass cls, jlong ptr) {
    int sum = 0;
    for (int i = 0; ptr != 0 && i < GIF(ptr)->frames; i++) sum += GIF(ptr)->delays[i];
    return sum;
}

JNIEXPORT jint JNICALL HANDLE(getCurrentFrameIndex)(JNIEnv *env, jclass cls, jlong ptr) {
    return ptr == 0 ? -1 : GIF(ptr)->index;
}

JNIEXPORT jint JNICALL HANDLE(getCurrentLoop)(JNIEnv *env, jclass cls, jlong ptr) {
    return ptr == 0 ? 0 : GIF(ptr)->loop;
}

JNIEXPORT jint JNICALL HANDLE(getWidth)(JNIEnv *env, jclass cls, jlong ptr) {
    return ptr == 0 ? 0 : GIF(ptr)->width;
}

JNIEXPORT jint JNICALL HANDLE(getHeight)(JNIEnv *env, jclass cls, jlong ptr) {
    return ptr == 0 ? 0 : GIF(ptr)->height;
}

JNIEXPORT jint JNICALL HANDLE(getNumberOfFrames)(JNIEnv *env, jclass cls, jlong ptr) {
    return ptr == 0 ? 0 : GIF(ptr)->frames;
}

JNIEXPORT jboolean JNICALL HANDLE(isOpaque)(JNIEnv *env, jclass cls, jlong ptr) {
    return JNI_FALSE;
}
