package obderix.cache;

import P5.n_2;

import Q4.j_2;

import e5.p_2;

import java.io.File;
import java.io.IOException;

import p5.q_2;

/**
 * Coroutine step that reads the whole file of a RefCountedSource into a byte array.
 */
public final class FileReader extends W4.f_2 implements p_2 {
    public final RefCountedSource source;

    public FileReader(RefCountedSource source, U4.f_2 continuation) {
        super(continuation);
        this.source = source;
    }

    @Override
    public final Object c(Object scope, Object continuation) {
        q_2 coroutineScope = (q_2) scope;
        return ((FileReader) e((U4.f_2) continuation, coroutineScope)).g(j_2.a);
    }

    @Override
    public final U4.f_2 e(U4.f_2 continuation, Object value) {
        return new FileReader(this.source, continuation);
    }

    @Override
    public final Object g(Object result) {
        n2.a.o(result);
        n_2 bufferedSource = null;
        try {
            // Requires a source built with a file; a callback-backed one fails the cast and
            // propagates.
            bufferedSource = g2.a.y(g2.a.P((File) this.source.fileOrCallback));
            return bufferedSource.u();
        } catch (IOException e) {
            // A missing or unreadable file yields no bytes
            return new byte[0];
        } finally {
            if (bufferedSource != null) {
                bufferedSource.close();
            }
        }
    }
}
