/* Stand-in for the automation host library libzalnezo_gecko_automation (not in the sources):
 * it only keeps a global reference to the registered GeckoAutomationBridge and drops it again. The
 * host's own caller of invokeFromNative is not rebuilt; the start and tests call that method. */
#include <jni.h>

static jobject registered_bridge;

JNIEXPORT jboolean JNICALL
Java_com_zalnezo_webview_android_geckoview_automation_GeckoAutomationBridge_nativeRegisterEngine(
        JNIEnv *env, jclass type, jobject bridge) {
    (void) type;
    if (bridge == NULL) {
        return JNI_FALSE;
    }
    if (registered_bridge != NULL) {
        (*env)->DeleteGlobalRef(env, registered_bridge);
    }
    registered_bridge = (*env)->NewGlobalRef(env, bridge);
    return registered_bridge != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_zalnezo_webview_android_geckoview_automation_GeckoAutomationBridge_nativeUnregisterEngine(
        JNIEnv *env, jclass type) {
    (void) type;
    if (registered_bridge == NULL) {
        return JNI_FALSE;
    }
    (*env)->DeleteGlobalRef(env, registered_bridge);
    registered_bridge = NULL;
    return JNI_TRUE;
}
