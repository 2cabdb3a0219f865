/*
 * Serves as either a cache entry or a reference counter, depending on the constructor. Built with
 * a file and a key, it acts as a CacheSource: getKey returns the key and fetch reads the file on
 * the IO dispatcher through FileReader. Built with a Runnable, it counts references from 1; retain
 * adds one, and release runs the callback when the count reaches 0. The methods cast the shared
 * fields, so calling a method of the other mode throws ClassCastException.
 */
package obderix.cache;

import java.io.File;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;

// Holds either a file with its key, or a reference count with a release callback
public final class RefCountedSource implements CacheSource {
    /**
     * A File in cache mode, or a Runnable in counting mode.
     */
    public final Object fileOrCallback;

    /**
     * A String key in cache mode, or an AtomicInteger count in counting mode.
     */
    public final Serializable keyOrRefCount;

    public RefCountedSource(Runnable onRelease) {
        // The count starts at 1, which stands for the creator's own reference.
        this.keyOrRefCount = new AtomicInteger(1);
        this.fileOrCallback = onRelease;
    }

    public void retain() {
        // The increment happens before the check, so retaining from 0 raises the count to 1 and
        // still throws, while retaining from 1 gives 2 and passes.
        if (((AtomicInteger) this.keyOrRefCount).incrementAndGet() < 2) {
            throw new IllegalStateException("retain() called on an object with refcount < 1");
        }
    }

    public void release() {
        // For example, from 1 the count drops to 0 and the callback runs once; from 0 it drops to
        // -1 and an exception is thrown.
        int remaining = ((AtomicInteger) this.keyOrRefCount).decrementAndGet();
        if (remaining < 0) {
            throw new IllegalStateException("release() called on an object with refcount < 1");
        }
        if (remaining == 0) {
            Runnable runnable = (Runnable) this.fileOrCallback;
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    @Override
    public String getKey() {
        // Valid only in cache mode.
        return (String) this.keyOrRefCount;
    }

    @Override
    public Object fetch(kotlin.coroutines.Continuation continuation) {
        CoroutineDispatcher ioDispatcher = Dispatchers.getIO();
        // The file is read on the IO dispatcher, and the caller's coroutine is suspended until the
        // bytes are ready.
        return BuildersKt.withContext(ioDispatcher, new FileReader(this, null), continuation);
    }

    public RefCountedSource(File file, String key) {
        this.keyOrRefCount = key;
        this.fileOrCallback = file;
    }
}
