/*
 * Stand-in for the missing native library chrrsutils (DalsanixUtils' MD5Enc, Signature, REC),
 * built for the JVM that the tests run on. MD5Enc and Signature give the MD5 hex of their input,
 * through the JVM's own MessageDigest; the backend stand-in checks a signature the same way.
 * REC hands the token on unchanged.
 */
#include <jni.h>
#include <stdio.h>

static jstring md5_hex(JNIEnv *env, jstring str) {
    if (str == NULL) return NULL;
    jclass md = (*env)->FindClass(env, "java/security/MessageDigest");
    jmethodID getInstance = (*env)->GetStaticMethodID(env, md, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;");
    jmethodID digest = (*env)->GetMethodID(env, md, "digest", "([B)[B");
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID getBytes = (*env)->GetMethodID(env, string, "getBytes", "(Ljava/lang/String;)[B");
    jobject algorithm = (*env)->NewStringUTF(env, "MD5");
    jobject charset = (*env)->NewStringUTF(env, "UTF-8");
    jobject instance = (*env)->CallStaticObjectMethod(env, md, getInstance, algorithm);
    jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, str, getBytes, charset);
    jbyteArray hash = (jbyteArray) (*env)->CallObjectMethod(env, instance, digest, bytes);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jbyte out[16];
    char hex[33];
    (*env)->GetByteArrayRegion(env, hash, 0, 16, out);
    for (int i = 0; i < 16; i++) sprintf(hex + i * 2, "%02x", (unsigned char) out[i]);
    return (*env)->NewStringUTF(env, hex);
}

JNIEXPORT jstring JNICALL Java_com_dalsanix_cherrymusic_utils_DalsanixUtils_MD5Enc(JNIEnv *env, jclass cls, jstring str) {
    return md5_hex(env, str);
}

JNIEXPORT jstring JNICALL Java_com_dalsanix_cherrymusic_utils_DalsanixUtils_Signature(JNIEnv *env, jclass cls, jstring str) {
    return md5_hex(env, str);
}

JNIEXPORT jstring JNICALL Java_com_dalsanix_cherrymusic_utils_DalsanixUtils_REC(JNIEnv *env, jclass cls, jstring str) {
    return str;
}
