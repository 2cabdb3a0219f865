/*
 * Coroutine body that writes a byte array into a file and returns that file. It copies from an
 * in-memory source to a buffered file sink in chunks. Every opened resource is closed in finally.
 * An IOException is logged under the tag "Obderix" and then thrown on to the caller.
 */
package obderix.cache;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import android.util.Log;

import kotlin.jvm.functions.Function2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kotlinx.coroutines.CoroutineScope;

public final class BytesToFileWriter extends kotlin.coroutines.jvm.internal.SuspendLambda implements Function2<Object, Object, Object> {
    public final File file;

    public final byte[] bytes;

    public BytesToFileWriter(File file, byte[] bytes, Continuation continuation) {
        super(2, continuation);
        this.file = file;
        this.bytes = bytes;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        CoroutineScope coroutineScope = (CoroutineScope) scope;
        return ((BytesToFileWriter) create(coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new BytesToFileWriter(this.file, this.bytes, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // An IOException is logged and thrown on, so a file is returned only once it is written.
        try {
            ResultKt.throwOnFailure(result);
            File file = this.file;
            FileOutputStream stream = null;
            BufferedSink sink = null;
            Source source = null;
            try {
                // Opening the stream this way truncates any existing content of the file.
                stream = new FileOutputStream(file);
                sink = Okio.buffer(Okio.sink(stream));
                source = Okio.source(new ByteArrayInputStream(this.bytes));
                // Copy the bytes into the file in chunks of 8192
                while (source.read(sink.getBuffer(), 8192L) != -1L) {
                    // Only full buffer segments are pushed to the stream here, and a partial tail
                    // waits for flush.
                    sink.emitCompleteSegments();
                }
                // Writes the tail still held in the buffer, such as the last 3616 bytes in the
                // example above.
                sink.flush();
            } catch (IOException e) {
                Log.w("Obderix", "failed to create cache files");
                throw e;
            } finally {
                // The sink is closed before the raw stream that it wraps.
                if (sink != null) {
                    sink.close();
                }
                if (source != null) {
                    source.close();
                }
                if (stream != null) {
                    stream.close();
                }
            }
            return file;
        } catch (Throwable t) {
            // Lets the checked IOException leave invokeSuspend without a throws clause.
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
