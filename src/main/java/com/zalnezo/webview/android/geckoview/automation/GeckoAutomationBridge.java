package com.zalnezo.webview.android.geckoview.automation;

import android.os.Looper;

import java.nio.charset.StandardCharsets;

/**
 * Bridges a JVM-side {@link GeckoAutomationEngine} to the native automation
 * dispatcher.
 *
 * <p>The static native methods register/unregister this bridge so that
 * native API requests can be dispatched to the engine and results returned
 * as byte[].</p>
 *
 * <p><b>Wire format (JVM → native):</b></p>
 * <pre>
 *   bytes[0]     = status tag (0 == success, otherwise an error code)
 *   bytes[1..]   = responseJson (UTF-8, on success) or errorMessage (UTF-8, on failure)
 * </pre>
 * <p>A lone {@link #TAG_RESULT_TOO_LARGE} byte signals that the result
 * exceeded the size cap.</p>
 */
public final class GeckoAutomationBridge {

    /** Native library name. */
    private static final String NATIVE_LIBRARY = "zalnezo_gecko_automation";

    // Status tags written as the first byte of a result.
    static final byte TAG_OK             = 0x00;
    /**
     * Engine status 1 is mapped to this same byte, so on the wire it cannot be told apart from a
     * size overflow.
     */
    static final byte TAG_RESULT_TOO_LARGE = (byte) 0x01;

    /**
     * Written once by the static initializer. When it is false, every native call is skipped.
     */
    private static volatile boolean nativeLoaded;

    static {
        try {
            System.loadLibrary(NATIVE_LIBRARY);
            nativeLoaded = true;
        } catch (UnsatisfiedLinkError ignored) {
            // Native library unavailable; register() will return false.
            nativeLoaded = false;
        }
    }

    private static native boolean nativeRegisterEngine(GeckoAutomationBridge bridge);
    private static native boolean nativeUnregisterEngine();

    private final GeckoAutomationEngine engine;
    private volatile boolean registered = false;

    public GeckoAutomationBridge(GeckoAutomationEngine engine) {
        if (engine == null) {
            throw new IllegalArgumentException("GeckoAutomationEngine must not be null");
        }
        this.engine = engine;
    }

    /**
     * Repeat calls return true once registration has succeeded. Without the library it returns
     * false and makes no native call. A failed native registration can be retried.
     */
    public boolean register() {
        if (registered) {
            return true;
        }
        if (!nativeLoaded) {
            return false;
        }
        registered = nativeRegisterEngine(this);
        return registered;
    }

    /**
     * The flag is cleared before unregistering, so a second dispose skips the native side. The
     * engine is disposed even when it was never registered.
     */
    public void dispose() {
        if (registered && nativeLoaded) {
            registered = false;
            nativeUnregisterEngine();
        }
        engine.dispose();
    }

    /**
     * Return the underlying engine.
     */
    public GeckoAutomationEngine getEngine() {
        return engine;
    }

    /**
     * Entry point called from native code via JNI.
     *
     * @param apiName         full API name
     * @param payloadUtf8     UTF-8 payload bytes, or null for no payload
     * @param resultSizeCap   response cap in bytes; a negative value disables the check
     * @return wire-encoded result; first byte is the status tag, remainder is the UTF-8 body
     */
    @SuppressWarnings("unused") // invoked from native
    public byte[] invokeFromNative(String apiName, byte[] payloadUtf8, long resultSizeCap) {
        // Calls on the main thread are rejected with status -6.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            byte[] message = "MAIN_THREAD_BLOCKED".getBytes(StandardCharsets.UTF_8);
            byte[] out = new byte[1 + message.length];
            // This gives a 20-byte result: tag -6 (0xFA) followed by the 19 bytes of the message.
            out[0] = GeckoAutomationEngine.STATUS_OPERATION_FAILED;
            System.arraycopy(message, 0, out, 1, message.length);
            return out;
        }

        // A null payload reaches the engine as null, not as an empty string.
        String payloadJson = payloadUtf8 == null
                ? null
                : new String(payloadUtf8, StandardCharsets.UTF_8);

        GeckoAutomationEngine.DispatchResult result = engine.dispatch(apiName, payloadJson);

        // Status 1 is forwarded as the bare cap-exceeded tag.
        if (result.status == GeckoAutomationEngine.STATUS_RESULT_TOO_LARGE) {
            // Any error text the engine attached to status 1 is dropped.
            return new byte[] {TAG_RESULT_TOO_LARGE};
        }

        byte[] body;
        byte tag;
        // Only success bodies are later checked against the cap; error messages are sent whole.
        if (result.status == GeckoAutomationEngine.STATUS_OK) {
            tag = TAG_OK;
            body = result.responseJson.getBytes(StandardCharsets.UTF_8);
        } else {
            // Statuses are truncated to one byte, so for example 300 goes out as 44.
            tag = (byte) result.status;
            // With U+0000 replaced, the UTF-8 body holds no zero byte, because UTF-8 encodes only
            // U+0000 as 0x00.
            body = result.errorMessage.replace('\0', '\ufffd')
                    .getBytes(StandardCharsets.UTF_8);
        }

        // On overflow the generated body is discarded and only the
        // cap-exceeded tag is returned.
        if (tag == TAG_OK && resultSizeCap >= 0 && body.length > resultSizeCap) {
            return new byte[] {TAG_RESULT_TOO_LARGE};
        }

        // For responseJson "{}" the result is {0x00, '{', '}'}, three bytes. With a cap of 1 it
        // would be the lone 0x01 instead.
        byte[] out = new byte[1 + body.length];
        out[0] = tag;
        System.arraycopy(body, 0, out, 1, body.length);
        return out;
    }
}
