/*
 * Coroutine body that reads an asset's whole content into a byte array through the input stream of
 * its descriptor. Each invoke builds a fresh instance via create and runs it at once. An
 * IOException while opening or reading gives an empty array instead of an error.
 */
package obderix.cache;

import okio.BufferedSource;
import okio.Okio;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.io.CloseableKt;

import kotlin.jvm.functions.Function2;

import java.io.FileInputStream;
import java.io.IOException;

import kotlinx.coroutines.CoroutineScope;

public final class AssetReader extends kotlin.coroutines.jvm.internal.SuspendLambda implements Function2<Object, Object, Object> {
    public final AssetSource source;

    public AssetReader(AssetSource source, Continuation continuation) {
        super(2, continuation);
        this.source = source;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        CoroutineScope coroutineScope = (CoroutineScope) scope;
        // The scope itself is not used by the body; only the continuation is passed on to the new
        // instance.
        return ((AssetReader) create(coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new AssetReader(this.source, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // If the coroutine was resumed with a failure, it is rethrown here before any reading
        // starts.
        ResultKt.throwOnFailure(result);
        BufferedSource bufferedSource = null;
        try {
            FileInputStream stream = this.source.descriptor.createInputStream();
            bufferedSource = Okio.buffer(Okio.source(stream));
            return bufferedSource.readByteArray();
        } catch (IOException e) {
            // A missing or unreadable asset yields no bytes
            return new byte[0];
        } finally {
            if (bufferedSource != null) {
                // closeFinally with a null cause closes the buffered source, and with it the
                // stream it wraps.
                CloseableKt.closeFinally(bufferedSource, null);
            }
        }
    }
}
