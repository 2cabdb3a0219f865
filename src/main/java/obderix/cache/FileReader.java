/*
 * Coroutine body that reads a whole file into a byte array, taking the file from a
 * RefCountedSource. A missing or unreadable file gives an empty array.
 */
package obderix.cache;

import okio.BufferedSource;
import okio.Okio;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.io.CloseableKt;

import kotlin.jvm.functions.Function2;

import java.io.File;
import java.io.IOException;

import kotlinx.coroutines.CoroutineScope;

public final class FileReader extends kotlin.coroutines.jvm.internal.SuspendLambda implements Function2<Object, Object, Object> {
    public final RefCountedSource source;

    public FileReader(RefCountedSource source, Continuation continuation) {
        super(2, continuation);
        this.source = source;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        CoroutineScope coroutineScope = (CoroutineScope) scope;
        // Each call builds a fresh instance through create and runs its body with a Unit input.
        return ((FileReader) create(coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new FileReader(this.source, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        BufferedSource bufferedSource = null;
        try {
            // The cast holds only for a source built with the File constructor; one built with a
            // Runnable would throw ClassCastException here.
            bufferedSource = Okio.buffer(Okio.source((File) this.source.fileOrCallback));
            return bufferedSource.readByteArray();
        } catch (IOException e) {
            // A missing or unreadable file yields no bytes
            return new byte[0];
        } finally {
            if (bufferedSource != null) {
                CloseableKt.closeFinally(bufferedSource, null);
            }
        }
    }
}
