package obderix.cache;

import P5.k_2;
import P5.l_2;
import P5.m_2;
import P5.v_2;

import Q4.j_2;

import android.util.Log;

import e5.p_2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import p5.q_2;

/**
 * Coroutine step that writes the held bytes into the held file and returns that file.
 */
public final class BytesToFileWriter extends W4.f_2 implements p_2 {
    public final File file;

    public final byte[] bytes;

    public BytesToFileWriter(File file, byte[] bytes, U4.f_2 continuation) {
        super(continuation);
        this.file = file;
        this.bytes = bytes;
    }

    @Override
    public final Object c(Object scope, Object continuation) {
        q_2 coroutineScope = (q_2) scope;
        return ((BytesToFileWriter) e((U4.f_2) continuation, coroutineScope)).g(j_2.a);
    }

    @Override
    public final U4.f_2 e(U4.f_2 continuation, Object value) {
        return new BytesToFileWriter(this.file, this.bytes, continuation);
    }

    @Override
    public final Object g(Object result) {
        // An IOException is only logged, so the file is returned even when writing stopped early.
        try {
            n2.a.o(result);
            File file = this.file;
            FileOutputStream stream = null;
            m_2 sink = null;
            k_2 source = null;
            try {
                stream = new FileOutputStream(file);
                sink = new m_2(new l_2(stream, new v_2()));
                source = new k_2(new ByteArrayInputStream(this.bytes), new v_2());
                // Copy the bytes into the file in chunks of 8192
                while (source.j(8192L, sink.b) != -1L) {
                    sink.e();
                }
                sink.flush();
            } catch (IOException e) {
                Log.w("Obderix", "failed to create cache files");
            } finally {
                // Closed in reverse order of creation; a null means construction failed before
                // that point.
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
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
