// Stand-in for sentry-native-ndk's NativeScope (not served). No native SDK runs here, so its scope
// holds no attachments to clear.
package io.sentry.ndk;

public final class NativeScope {
    private NativeScope() {}

    public static void nativeClearAttachments() {
    }
}
