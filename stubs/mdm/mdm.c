/*
 * Stand-in for the native library "mdm" that com.pelvomex.mdm.library.utils.Util loads.
 * The real library is not part of this source. getString(n) answers a placeholder "keyNN" for
 * every key except the few values that the platform itself must recognise; checkRooted really
 * looks for an su binary at Android's usual places.
 */
#include <jni.h>
#include <stdio.h>
#include <unistd.h>

JNIEXPORT jstring JNICALL
Java_com_pelvomex_mdm_library_utils_Util_getString(JNIEnv *env, jclass cls, jint idx)
{
    char buf[16];

    switch (idx) {
    case 3:  return (*env)->NewStringUTF(env, "0000");    /* success suffix of the result codes */
    case 17: return (*env)->NewStringUTF(env, "SHA-256"); /* STRING_SHA_256 */
    case 25: return (*env)->NewStringUTF(env, "MD5");     /* STRING_MD5 */
    case 40: return (*env)->NewStringUTF(env, "UTF-8");   /* STRING_UTF_8 */
    }
    snprintf(buf, sizeof buf, "key%02d", (int) idx);
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jboolean JNICALL
Java_com_pelvomex_mdm_library_utils_Util_checkRooted(JNIEnv *env, jclass cls, jobject context)
{
    static const char *paths[] = {
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/su/bin/su",
        "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su",
        "/data/local/bin/su", "/data/local/xbin/su", NULL
    };
    int i;

    for (i = 0; paths[i] != NULL; i++) {
        if (access(paths[i], F_OK) == 0)
            return JNI_TRUE;
    }
    return JNI_FALSE;
}
