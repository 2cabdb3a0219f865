package obderix.cache;

import P5.k_2;
import P5.n_2;
import P5.v_2;

import Q4.j_2;

import android.content.res.AssetFileDescriptor;

import e5.p_2;

import io.sentry.android.core.O0_2;

import java.io.FileInputStream;
import java.io.IOException;

import p5.q_2;

/**
 * Coroutine step that reads the whole asset behind the held descriptor into a byte array.
 */
public final class AssetReader extends W4.f_2 implements p_2 {
    public final O0_2 source;

    public AssetReader(O0_2 source, U4.f_2 continuation) {
        super(continuation);
        this.source = source;
    }

    @Override
    public final Object c(Object scope, Object continuation) {
        q_2 coroutineScope = (q_2) scope;
        return ((AssetReader) e((U4.f_2) continuation, coroutineScope)).g(j_2.a);
    }

    @Override
    public final U4.f_2 e(U4.f_2 continuation, Object value) {
        return new AssetReader(this.source, continuation);
    }

    @Override
    public final Object g(Object result) {
        n2.a.o(result);
        n_2 bufferedSource = null;
        try {
            // A failure here leaves the buffered source null, so nothing is closed.
            FileInputStream stream = ((AssetFileDescriptor) this.source.c).createInputStream();
            bufferedSource = g2.a.y(new k_2(stream, new v_2()));
            return bufferedSource.u();
        } catch (IOException e) {
            // A missing or unreadable asset yields no bytes
            return new byte[0];
        } finally {
            // Closed on every path, including after a successful return.
            if (bufferedSource != null) {
                bufferedSource.close();
            }
        }
    }
}
