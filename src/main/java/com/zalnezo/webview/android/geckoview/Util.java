/*
 * Offers static stream and value helpers that keep no state; the private constructor means the
 * class is never instantiated.
 */
package com.zalnezo.webview.android.geckoview;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Util {
    private Util() {
    }

    /** The bytes left in the stream, or null when there is no stream. */
    public static byte[] readAllBytes(InputStream input) throws IOException {
        if (input == null) {
            return null;
        }
        // Reads in 8192-byte chunks until read returns -1 and does not close the stream, which
        // stays the caller's to close. Example: a 20000-byte stream ends as one 20000-byte array,
        // however read splits it.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = input.read(buffer)) != -1; ) {
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /** DispatchFunction's kind 0 maps a value of a library type that is not identified; it stays as it is. */
    public static Object mapValue(E4.p_2 value) {
        return value;
    }
}
