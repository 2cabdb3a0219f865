// Stand-in for GeckoView (not served): a result that completes once, with a value or an
// exception. Listeners run on the looper of the thread that made the result, or on the main
// looper when that thread has none, and always later than the call that completes or adds them.
package org.mozilla.geckoview;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GeckoResult<T> {
    public interface Consumer<T> {
        void accept(T t);
    }

    public interface OnValueListener<T, U> {
        GeckoResult<U> onValue(T value) throws Throwable;
    }

    public interface OnExceptionListener<V> {
        GeckoResult<V> onException(Throwable exception) throws Throwable;
    }

    public interface OnValueMapper<T, U> {
        U onValue(T value) throws Throwable;
    }

    private final Handler handler;
    private final List<Runnable> listeners = new ArrayList<>();
    private boolean complete;
    private T value;
    private Throwable exception;

    public GeckoResult() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public static <U> GeckoResult<U> fromValue(U value) {
        GeckoResult<U> result = new GeckoResult<>();
        result.complete(value);
        return result;
    }

    public static <T> GeckoResult<T> fromException(Throwable error) {
        GeckoResult<T> result = new GeckoResult<>();
        result.completeExceptionally(error);
        return result;
    }

    /** Completes with every value in order once all complete, or with the first exception. */
    @SuppressWarnings("unchecked")
    public static <V> GeckoResult<List<V>> allOf(List<GeckoResult<V>> pending) {
        GeckoResult<List<V>> all = new GeckoResult<>();
        Object[] values = new Object[pending.size()];
        int[] left = {values.length};
        if (values.length == 0) {
            all.complete(new ArrayList<>());
        }
        for (int i = 0; i < values.length; i++) {
            int index = i;
            GeckoResult<V> one = pending.get(i);
            one.whenComplete(() -> {
                synchronized (all) {
                    if (all.complete) {
                        return;
                    }
                    if (one.exception != null) {
                        all.completeExceptionally(one.exception);
                    } else {
                        values[index] = one.value;
                        if (--left[0] == 0) {
                            all.complete((List<V>) new ArrayList<>(Arrays.asList(values)));
                        }
                    }
                }
            });
        }
        return all;
    }

    public synchronized void complete(T value) {
        finish(value, null);
    }

    public synchronized void completeExceptionally(Throwable exception) {
        if (exception == null) {
            throw new IllegalArgumentException("Throwable must not be null");
        }
        finish(null, exception);
    }

    private void finish(T value, Throwable exception) {
        if (complete) {
            throw new IllegalStateException("result is already complete");
        }
        this.value = value;
        this.exception = exception;
        complete = true;
        for (Runnable listener : listeners) {
            handler.post(listener);
        }
        listeners.clear();
    }

    private synchronized void whenComplete(Runnable listener) {
        if (complete) {
            handler.post(listener);
        } else {
            listeners.add(listener);
        }
    }

    public <U> GeckoResult<U> then(OnValueListener<T, U> valueListener) {
        return then(valueListener, null);
    }

    @SuppressWarnings("unchecked")
    public <U> GeckoResult<U> then(OnValueListener<T, U> valueListener,
            OnExceptionListener<U> exceptionListener) {
        // Passing two null listeners is allowed in this stub and lets the outcome through to the
        // next result, unlike GeckoView, which throws IllegalArgumentException.
        GeckoResult<U> next = new GeckoResult<>();
        whenComplete(() -> {
            GeckoResult<U> chained;
            try {
                if (exception == null && valueListener == null) {
                    next.complete((U) value);
                    return;
                } else if (exception != null && exceptionListener == null) {
                    next.completeExceptionally(exception);
                    return;
                }
                chained = exception == null ? valueListener.onValue(value)
                        : exceptionListener.onException(exception);
            } catch (Throwable error) {
                next.completeExceptionally(error);
                return;
            }
            if (chained == null) {
                next.complete(null);
            } else {
                chained.whenComplete(() -> {
                    if (chained.exception != null) {
                        next.completeExceptionally(chained.exception);
                    } else {
                        next.complete(chained.value);
                    }
                });
            }
        });
        return next;
    }

    public <U> GeckoResult<U> map(OnValueMapper<T, U> mapper) {
        return then(value -> fromValue(mapper.onValue(value)));
    }

    public GeckoResult<Void> accept(Consumer<T> valueConsumer) {
        return accept(valueConsumer, null);
    }

    public GeckoResult<Void> accept(Consumer<T> valueConsumer, Consumer<Throwable> exceptionConsumer) {
        return then(value -> {
            if (valueConsumer != null) {
                valueConsumer.accept(value);
            }
            return null;
        }, exceptionConsumer == null ? null : error -> {
            exceptionConsumer.accept(error);
            return null;
        });
    }
}
