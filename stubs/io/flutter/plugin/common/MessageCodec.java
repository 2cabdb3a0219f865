// Stand-in for Flutter's embedding (not served): a codec for BasicMessageChannel messages.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface MessageCodec<T> {
    ByteBuffer encodeMessage(T message);

    T decodeMessage(ByteBuffer message);
}
