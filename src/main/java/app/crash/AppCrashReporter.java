/*
 * Turns crash reporting on and off for the application and keeps per-process metadata on disk so
 * that later crash events can be tied to the process run that produced them. Enabling in the main
 * process initializes the Sentry SDK with an InitCallback. It then writes the current snapshot and
 * asks the transport to recover held ANR snapshots. On API 31 and later, a process whose name
 * differs from the package name only marks itself started and writes metadata. Disabling closes
 * the SDK and deletes the three native_* folders under the files directory. The started and pruned
 * flags are shared by all three methods, and only setEnabled is synchronized.
 */
package app.crash;

import android.app.ActivityManager;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.AtomicFile;
import android.util.Log;

import app.dispatch.InitCallback;

import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;

import io.sentry.Sentry;
import io.sentry.android.core.SentryAndroid;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import app.storage.CrashReportStore;

import net.zalnezo.browser.ZalnezoApplication;

import org.json.JSONObject;

import sorting.FileComparator;

public final class AppCrashReporter {
    public final ZalnezoApplication application;
    public final CrashReportStore store;
    public final CrashCaptureSupplier snapshotProvider;
    /**
     * Set once reporting is enabled in this process; persistProcessMetadata and recoverSnapshots
     * do nothing while it is false.
     */
    public volatile boolean started;
    /**
     * Limits the native_processes cleanup in persistProcessMetadata to one run until a disable
     * resets it.
     */
    public boolean pruned;
    /**
     * Not set by the constructor; recoverSnapshots does nothing while it is null.
     */
    public NativeCrashTransport transport;

    public AppCrashReporter(ZalnezoApplication zalnezoApplication, CrashReportStore store, CrashCaptureSupplier crashCaptureSupplier) {
        this.application = zalnezoApplication;
        this.store = store;
        this.snapshotProvider = crashCaptureSupplier;
    }

    /**
     * An enable call while already started falls through both branches and does nothing, while a
     * disable call always clears the flags and folders, even if reporting never started.
     */
    public final synchronized void setEnabled(boolean enabled) {
        try {
            if (enabled) {
                if (!this.started) {
                    if (Build.VERSION.SDK_INT >= 31 && !Objects.equals(Application.getProcessName(), this.application.getPackageName())) {
                        this.started = true;
                        persistProcessMetadata();
                        return;
                    }
                    // getLongVersionCode joins the major and minor version codes into one long;
                    // its decimal string is handed to the init callback.
                    PackageInfo packageInfo = this.application.getPackageManager().getPackageInfo(this.application.getPackageName(), 0);
                    String versionCode = String.valueOf(packageInfo.getLongVersionCode());
                    SentryAndroid.init(this.application, new InitCallback(this, packageInfo, versionCode, 9));
                    // started is set only after SDK init succeeds, because persistProcessMetadata
                    // returns early while it is false; if init throws, started stays false.
                    this.started = true;
                    persistProcessMetadata();
                    recoverSnapshots();
                    return;
                }
            }
            if (!enabled) {
                if (this.started) {
                    // Sentry.close runs only if reporting had started.
                    Sentry.close();
                }
                this.started = false;
                // Resetting pruned lets the next enable prune native_processes again.
                this.pruned = false;
                // Removes each of these three folders under the files directory, if present.
                for (String str : CollectionsKt.listOf(new String[]{"native_capture", "native_processes", "native_anr"})) {
                    File file = new File(this.application.getFilesDir(), str);
                    if (file.exists()) {
                        // Deletes every entry of the bottom-up walk, children before their folder;
                        // the combined result is not used.
                        Iterator<File> entries = FilesKt.walkBottomUp(file).iterator();
                        boolean deleted = true;
                        while (entries.hasNext()) {
                            File entry = entries.next();
                            deleted = (entry.delete() || !entry.exists()) && deleted;
                        }
                    }
                }
            }
        } catch (Throwable thrown) {
            // Any failure, including NameNotFoundException from getPackageInfo, propagates
            // unchanged without being declared.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Writes the current snapshot to native_processes/<processRunId>.json through AtomicFile. On
     * API 30 and later it stores processRunId as the process state summary, which the system
     * returns in this process's exit record so that NativeCrashTransport can find the file.
     * Exceptions are logged, not thrown.
     */
    public final void persistProcessMetadata() {
        try {
            if (this.started) {
                JSONObject snapshot = (JSONObject) this.snapshotProvider.invoke();
                String processRunId = snapshot.getString("processRunId");
                File file = new File(this.application.getFilesDir(), "native_processes");
                // If the folder is missing and can't be created, the write is abandoned; the catch
                // below logs it.
                if (!file.isDirectory() && !file.mkdirs()) {
                    throw new IllegalStateException("Check failed.");
                }
                AtomicFile atomicFile = new AtomicFile(new File(file, processRunId + ".json"));
                FileOutputStream stream = atomicFile.startWrite();
                try {
                    String serialized = snapshot.toString();
                    byte[] bytes = serialized.getBytes(StandardCharsets.UTF_8);
                    stream.write(bytes);
                    atomicFile.finishWrite(stream);
                } catch (Throwable error) {
                    // failWrite discards the partial new file, so the previous content stays
                    // readable.
                    atomicFile.failWrite(stream);
                    throw error;
                }
                if (Build.VERSION.SDK_INT >= 30) {
                    this.application.getSystemService(ActivityManager.class).setProcessStateSummary(processRunId.getBytes(StandardCharsets.UTF_8));
                }
                // Pruning runs once per enable. Beyond 100 .json files, dropping the newest 100 of the
                // FileComparator(5) order (newest first) picks the files to delete.
                if (!this.pruned) {
                    // Set before listing, so a failure while pruning is not retried until the next
                    // enable.
                    this.pruned = true;
                    File[] files = file.listFiles();
                    // listFiles returns null on an I/O error; that case is treated as an empty
                    // folder.
                    if (files == null) {
                        files = new File[0];
                    }
                    ArrayList jsonFiles = new ArrayList();
                    for (File candidate : files) {
                        if (FilesKt.getExtension(candidate).equals("json")) {
                            jsonFiles.add(candidate);
                        }
                    }
                    // Example: with 130 .json files, sorting and dropping the first 100 leaves 30
                    // to delete; with exactly 100, nothing is deleted.
                    if (jsonFiles.size() > 100) {
                        Iterator it = CollectionsKt.drop(CollectionsKt.sortedWith(jsonFiles, new FileComparator(5)), 100).iterator();
                        while (it.hasNext()) {
                            ((File) it.next()).delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("AppCrashReporter", "Process metadata persistence failed", e);
        }
    }

    /**
     * Does nothing until reporting has started and a transport is set; recovery exceptions are
     * logged so that enabling still completes.
     */
    public final void recoverSnapshots() {
        NativeCrashTransport nativeCrashTransport;
        if (!this.started || (nativeCrashTransport = this.transport) == null) {
            return;
        }
        try {
            nativeCrashTransport.recoverAnrSnapshots();
        } catch (Exception e) {
            Log.e("AppCrashReporter", "ANR snapshot recovery failed", e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
