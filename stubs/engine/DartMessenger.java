// Stand-in for Flutter's engine (not served): the binary messenger. Messages from Dart reach the
// app's handlers on the main thread, or on the handler's background task queue; messages from the
// app go to the Dart side that the engine stand-in plays (DartSide).
package engine;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DartMessenger implements BinaryMessenger {
    private static final class SerialTaskQueue implements TaskQueue {
        final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "flutter-background-task-queue");
            t.setDaemon(true);
            return t;
        });
    }

    private static final class Registration {
        final BinaryMessageHandler handler;
        final SerialTaskQueue queue;

        Registration(BinaryMessageHandler handler, SerialTaskQueue queue) {
            this.handler = handler;
            this.queue = queue;
        }
    }

    private final Map<String, Registration> handlers = new ConcurrentHashMap<>();
    private final java.util.List<SerialTaskQueue> queues = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final DartSide dart;

    public DartMessenger(DartSide dart) {
        this.dart = dart;
    }

    /** A buffer as the other side reads it: bytes 0 to the writer's position, native order. */
    public static ByteBuffer readable(ByteBuffer written) {
        if (written == null) {
            return null;
        }
        ByteBuffer copy = written.duplicate();
        int size = copy.position() > 0 ? copy.position() : copy.limit();
        byte[] bytes = new byte[size];
        copy.position(0);
        copy.get(bytes, 0, size);
        return ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
    }

    @Override
    public TaskQueue makeBackgroundTaskQueue() {
        SerialTaskQueue queue = new SerialTaskQueue();
        queues.add(queue);
        return queue;
    }

    /** The engine is destroyed: its background queues finish what they hold and stop. */
    void shutDown() {
        for (SerialTaskQueue queue : queues) {
            queue.executor.shutdown();
        }
        queues.clear();
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        dart.receive(channel, readable(message), callback == null ? null : reply -> callback.reply(readable(reply)));
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        setMessageHandler(channel, handler, null);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler, TaskQueue taskQueue) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, new Registration(handler, (SerialTaskQueue) taskQueue));
        }
    }

    public boolean hasHandler(String channel) {
        return handlers.containsKey(channel);
    }

    /** A message from Dart; with no handler on the channel Dart gets a null reply. */
    public void dispatch(String channel, ByteBuffer message, BinaryReply reply) {
        Registration registration = handlers.get(channel);
        if (registration == null) {
            reply.reply(null);
            return;
        }
        ByteBuffer readable = readable(message);
        Runnable task = () -> registration.handler.onMessage(readable, r -> reply.reply(readable(r)));
        if (registration.queue != null) {
            registration.queue.executor.execute(task);
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
