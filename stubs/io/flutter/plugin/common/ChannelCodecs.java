// Stand-in for Flutter's embedding (not served): the codec of each channel by name, so that the
// engine stand-in, which plays the Dart side, encodes and decodes as that channel does.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ChannelCodecs {
    private static final Map<String, Object> CODECS = new ConcurrentHashMap<>();

    private ChannelCodecs() {}

    static void register(String name, Object codec) {
        CODECS.put(name, codec);
    }

    /** A MethodCodec or a MessageCodec, or null for a channel that was never built. */
    public static Object of(String name) {
        return CODECS.get(name);
    }
}
