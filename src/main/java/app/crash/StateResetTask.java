/*
 * Runs as a Kotlin no-argument function that stores the enabled flag in state.json under the store
 * directory. A state file counts as present if it or its .bak copy exists, which is the backup
 * AtomicFile keeps during writes. Any failure, checked ones included, leaves invoke unchanged.
 */
package app.crash;

import android.util.AtomicFile;

import app.storage.CrashReportStore;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

import java.io.File;

import org.json.JSONObject;

/**
 * Stores the enabled flag. When disabling, it also deletes every report and app_crash.json, then
 * returns Unit.INSTANCE.
 */
public final class StateResetTask implements Function0<Object> {
    public final boolean enabled;
    public final CrashReportStore store;

    public StateResetTask(CrashReportStore store, boolean enabled) {
        this.store = store;
        this.enabled = enabled;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        try {
            boolean exists;
            // With neither file present, the state is written without comparing; for example,
            // disabling with no file writes {"enabled":false}, while enabling when state.json
            // already holds true skips the write.
            if (new File(store.directory, "state.json").exists()) {
                exists = true;
            } else {
                File file = store.directory;
                exists = new File(file, "state.json.bak").exists();
            }
            boolean wanted = this.enabled;
            // Only rewrite the state file when it is missing or differs.
            if (!exists || store.readState().optBoolean("enabled") != wanted) {
                AtomicFile atomicFile = new AtomicFile(new File(store.directory, "state.json"));
                JSONObject state = new JSONObject().put("enabled", wanted);
                CrashReportStore.writeJson(atomicFile, state);
            }
            if (!wanted) {
                // AtomicFile.delete removes each report together with any backup copy.
                for (File report : store.listReports()) {
                    new AtomicFile(report).delete();
                }
                // app_crash.json sits in the app files directory, not in the store directory.
                File filesDir = store.context.getFilesDir();
                File file2 = new File(filesDir, "app_crash.json");
                // Either the main file or its .bak counts as present, and deleting through the
                // main name clears both.
                if (file2.exists()) {
                    exists = true;
                } else {
                    File filesDir2 = store.context.getFilesDir();
                    exists = new File(filesDir2, "app_crash.json.bak").exists();
                }
                if (exists) {
                    new AtomicFile(file2).delete();
                }
            }
            return Unit.INSTANCE;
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
