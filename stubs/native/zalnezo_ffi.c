/* Stand-in for the app's Rust FFI library libzalnezo_ffi (not in the sources): the TLS
 * platform verifier's set-up keeps the JavaVM and a global reference to the application context
 * for later TLS use, and answers whether it did so. */
#include <jni.h>

static JavaVM *java_vm;
static jobject app_context;

JNIEXPORT jboolean JNICALL
Java_net_zalnezo_browser_MainActivity_initializePlatformVerifier(JNIEnv *env, jobject self, jobject context) {
    (void) self;
    if (context == NULL || (*env)->GetJavaVM(env, &java_vm) != JNI_OK) {
        return JNI_FALSE;
    }
    if (app_context != NULL) {
        (*env)->DeleteGlobalRef(env, app_context);
    }
    app_context = (*env)->NewGlobalRef(env, context);
    return app_context != NULL ? JNI_TRUE : JNI_FALSE;
}
