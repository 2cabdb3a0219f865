/*
 * Reads crash-store data as a Kotlin no-argument function whose result depends on kind. Kind 0
 * returns the enabled flag from the store state. Any other kind returns the text of the first
 * listed report, or null when reporting is disabled or no report exists. The store's
 * prepareReports runs before the reports are listed. Any failure, checked ones included, leaves
 * invoke unchanged.
 */
package app.crash;

import android.util.AtomicFile;

import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;

import app.storage.CrashReportStore;

import kotlin.collections.CollectionsKt;

import kotlin.text.Charsets;

import kotlin.jvm.functions.Function0;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public final class CrashReportReader implements Function0<Object> {
    /**
     * 0 selects the enabled-flag query; every other value selects the report read.
     */
    public final int kind;
    public final CrashReportStore store;

    public CrashReportReader(CrashReportStore store, int kind) {
        this.kind = kind;
        this.store = store;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0:
                    // A missing "enabled" key reads as false through optBoolean.
                    return Boolean.valueOf(this.store.readState().optBoolean("enabled"));
                default:
                    if (!store.readState().optBoolean("enabled")) {
                        return null;
                    }
                    store.prepareReports();
                    File file = CollectionsKt.firstOrNull(store.listReports());
                    if (file == null) {
                        return null;
                    }
                    // Reports over 1 MiB (1048576 bytes) fail with IllegalStateException before
                    // any byte is read, which keeps the whole file safe to hold in one string.
                    if (file.length() > 1048576) {
                        throw new IllegalStateException("Check failed.");
                    }
                    // AtomicFile.openRead uses a backup left by an unfinished write in place of
                    // the main file.
                    FileInputStream stream = new AtomicFile(file).openRead();
                    Charset charset = Charsets.UTF_8;
                    InputStreamReader inputStreamReader = new InputStreamReader(stream, charset);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);
                    String text;
                    try {
                        text = TextStreamsKt.readText(bufferedReader);
                    } catch (Throwable th) {
                        // Close the reader, keeping the original failure.
                        try {
                            throw th;
                        } finally {
                            CloseableKt.closeFinally(bufferedReader, th);
                        }
                    }
                    // On success the reader is closed here; the catch above closes it on failure
                    // and rethrows.
                    bufferedReader.close();
                    return text;
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows any throwable unchanged, checked ones included.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
