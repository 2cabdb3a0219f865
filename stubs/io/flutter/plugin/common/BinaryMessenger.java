// Stand-in for Flutter's embedding (not served): the binary messenger between the app and Dart.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {
    interface TaskQueue {}

    interface BinaryReply {
        void reply(ByteBuffer reply);
    }

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    TaskQueue makeBackgroundTaskQueue();

    void send(String channel, ByteBuffer message);

    void send(String channel, ByteBuffer message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryMessageHandler handler);

    void setMessageHandler(String channel, BinaryMessageHandler handler, TaskQueue taskQueue);
}
