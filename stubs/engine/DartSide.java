// Stand-in for the Dart side of the Flutter engine (no Dart runs here). It sends what Dart would
// send, through each channel's own codec, and records what the app sends to Dart. The start
// drives it from standard input; tests drive it directly.
package engine;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.ChannelCodecs;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodCodec;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.common.StandardMethodCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class DartSide {
    /** Runs the host's pending main-thread work while a caller waits; tests and the start set it. */
    public static volatile Runnable pump = () -> {};

    public DartMessenger messenger;
    public volatile String entrypoint;
    /** Every call and message that the app sent to Dart, in order. */
    public final List<Call> calls = Collections.synchronizedList(new ArrayList<>());
    /** Dart's answers to the app's calls, by "channel#method" (or the channel, for messages). */
    public final Map<String, Object> answers = new ConcurrentHashMap<>();
    /** Told of each call to Dart; a call it leaves unanswered waits for {@link Call#answer}. */
    public volatile Consumer<Call> listener;

    /** A call or message from the app to Dart. */
    public static final class Call {
        public final String channel;
        public final String method;
        public final Object arguments;
        private final Object codec;
        private BinaryMessenger.BinaryReply reply;

        Call(String channel, String method, Object arguments, Object codec, BinaryMessenger.BinaryReply reply) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
            this.codec = codec;
            this.reply = reply;
        }

        public boolean expectsAnswer() {
            return reply != null;
        }

        /** The reply, once: Dart answers a call at most once. */
        private synchronized BinaryMessenger.BinaryReply take() {
            BinaryMessenger.BinaryReply r = reply;
            reply = null;
            return r;
        }

        @SuppressWarnings("unchecked")
        public void answer(Object value) {
            BinaryMessenger.BinaryReply r = take();
            if (r == null) {
                return;
            }
            if (codec instanceof MethodCodec) {
                r.reply(asDart(false, () -> ((MethodCodec) codec).encodeSuccessEnvelope(value)));
            } else {
                r.reply(asDart(true, () -> ((MessageCodec<Object>) codec).encodeMessage(value)));
            }
        }

        public void answerError(String code, String message, Object details) {
            BinaryMessenger.BinaryReply r = take();
            if (r != null) {
                r.reply(asDart(false, () -> ((MethodCodec) codec).encodeErrorEnvelope(code, message, details)));
            }
        }

        public void answerNotImplemented() {
            BinaryMessenger.BinaryReply r = take();
            if (r != null) {
                r.reply(null);
            }
        }

        @Override
        public String toString() {
            return channel + (method != null ? " " + method : "") + " " + arguments;
        }
    }

    /** What Dart received back: a value, an error, or notImplemented (a null reply). */
    public static final class Reply {
        public volatile boolean done;
        public volatile Object value;
        public volatile FlutterException error;
        public volatile boolean notImplemented;

        /** Waits, running the host's main-thread work, until the reply came or the time is up. */
        public Reply await(long timeoutMillis) {
            long end = System.currentTimeMillis() + timeoutMillis;
            while (!done && System.currentTimeMillis() < end) {
                pump.run();
                if (!done) {
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            return this;
        }

        @Override
        public String toString() {
            if (!done) {
                return "(no reply)";
            } else if (notImplemented) {
                return "notImplemented";
            } else if (error != null) {
                return "error " + error.code + " " + error.getMessage() + " " + error.details;
            }
            return String.valueOf(value);
        }
    }

    /** Runs an encode or decode as Dart's codec does it (see StandardMessageCodec). */
    static <T> T asDart(boolean pigeon, java.util.function.Supplier<T> work) {
        StandardMessageCodec.DART_READS.set(true);
        StandardMessageCodec.DART_WRITES_INT64.set(pigeon);
        try {
            return work.get();
        } finally {
            StandardMessageCodec.DART_READS.set(false);
            StandardMessageCodec.DART_WRITES_INT64.set(false);
        }
    }

    void receive(String channel, ByteBuffer message, BinaryMessenger.BinaryReply reply) {
        Object codec = ChannelCodecs.of(channel);
        Call call;
        if (codec instanceof MessageCodec) {
            call = new Call(channel, null, asDart(true, () -> ((MessageCodec<?>) codec).decodeMessage(message)), codec, reply);
        } else {
            MethodCodec methodCodec = codec instanceof MethodCodec ? (MethodCodec) codec : StandardMethodCodec.INSTANCE;
            MethodCall decoded = asDart(false, () -> methodCodec.decodeMethodCall(message));
            call = new Call(channel, decoded.method, decoded.arguments, methodCodec, reply);
        }
        calls.add(call);
        String key = call.method != null ? channel + "#" + call.method : channel;
        if (answers.containsKey(key)) {
            call.answer(answers.get(key));
        }
        Consumer<Call> l = listener;
        if (l != null) {
            l.accept(call);
        } else {
            call.answerNotImplemented();
        }
    }

    /** Dart calls a method on a MethodChannel. */
    public Reply invokeMethod(String channel, String method, Object arguments) {
        Object codec = ChannelCodecs.of(channel);
        MethodCodec methodCodec = codec instanceof MethodCodec ? (MethodCodec) codec : StandardMethodCodec.INSTANCE;
        Reply result = new Reply();
        messenger.dispatch(channel, asDart(false, () -> methodCodec.encodeMethodCall(new MethodCall(method, arguments))), bytes -> {
            if (bytes == null) {
                result.notImplemented = true;
            } else {
                try {
                    result.value = asDart(false, () -> methodCodec.decodeEnvelope(bytes));
                } catch (FlutterException e) {
                    result.error = e;
                }
            }
            result.done = true;
        });
        return result;
    }

    /** Dart sends a message on a BasicMessageChannel (a Pigeon API). */
    @SuppressWarnings("unchecked")
    public Reply send(String channel, Object message) {
        MessageCodec<Object> codec = (MessageCodec<Object>) ChannelCodecs.of(channel);
        Reply result = new Reply();
        if (codec == null) {
            result.notImplemented = true;
            result.done = true;
            return result;
        }
        messenger.dispatch(channel, asDart(true, () -> codec.encodeMessage(message)), bytes -> {
            if (bytes == null) {
                result.notImplemented = true;
            } else {
                result.value = asDart(true, () -> codec.decodeMessage(bytes));
            }
            result.done = true;
        });
        return result;
    }
}
