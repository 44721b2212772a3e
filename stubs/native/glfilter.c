/* Stand-in for the native glfilter library (hidden shader sources): it loads and leaves every slot empty. */
#include <jni.h>

/* Fills every slot of both caller-allocated arrays with an empty string; no shader text. */
JNIEXPORT void JNICALL
Java_jp_co_solnevan_mtl_cameran_android_jni_JniShaderCode_loadShaderCodes(JNIEnv *env, jobject thiz,
        jobjectArray vertexShaderCodes, jobjectArray fragmentShaderCodes)
{
    jstring empty = (*env)->NewStringUTF(env, "");
    jsize i;
    for (i = 0; i < (*env)->GetArrayLength(env, vertexShaderCodes); i++) {
        (*env)->SetObjectArrayElement(env, vertexShaderCodes, i, empty);
    }
    for (i = 0; i < (*env)->GetArrayLength(env, fragmentShaderCodes); i++) {
        (*env)->SetObjectArrayElement(env, fragmentShaderCodes, i, empty);
    }
}
