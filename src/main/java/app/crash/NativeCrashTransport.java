/*
 * Implements the SDK transport so that each envelope's Event items are rewritten and queued on the
 * crash store as StoreReportTask messages with a name-based UUID. send routes non-ANR events, and
 * every event before API 30, to sendEvent. ANR events go to persistAnrSnapshot, which saves them
 * in native_anr only while the system reports this process as not responding. recoverAnrSnapshots,
 * which AppCrashReporter calls, matches saved snapshots to ANR exit records by the processRunId
 * kept as process state summary, rewrites their mechanism and timestamp, and passes them through
 * sendEvent. sendEvent attaches the matching exit record and the process metadata file that
 * AppCrashReporter wrote.
 */
package app.crash;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.util.AtomicFile;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;

import io.sentry.Hint;
import io.sentry.SentryEnvelope;
import io.sentry.SentryEnvelopeItem;
import io.sentry.SentryItemType;
import io.sentry.cache.IEnvelopeCache;
import io.sentry.hints.BlockingFlushHint;
import io.sentry.hints.Retryable;
import io.sentry.hints.SubmissionResult;
import io.sentry.transport.ITransport;
import io.sentry.transport.RateLimiter;
import io.sentry.util.HintUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import app.storage.CrashReportStore;

import net.zalnezo.browser.ZalnezoApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sorting.FileComparator;

import tasks.StoreReportTask;

/**
 * Hands SDK events to the crash store instead of sending them itself. On API 30 and later, ANR
 * events are held on disk until the system's exit record confirms them.
 */
public final class NativeCrashTransport implements ITransport {
    public final ZalnezoApplication application;
    public final CrashReportStore store;
    public final IEnvelopeCache cache;
    /**
     * Supplies the current process snapshot JSON; persistAnrSnapshot embeds it as originalProcess
     * and names its file by the snapshot's processRunId.
     */
    public final CrashCaptureSupplier snapshotProvider;

    public NativeCrashTransport(ZalnezoApplication zalnezoApplication, CrashReportStore store, IEnvelopeCache cache, CrashCaptureSupplier crashCaptureSupplier) {
        this.application = zalnezoApplication;
        this.store = store;
        this.cache = cache;
        this.snapshotProvider = crashCaptureSupplier;
    }

    @Override // io.sentry.transport.ITransport
    public final void close(boolean restarting) {
    }

    @Override // io.sentry.transport.ITransport
    public final void flush(long timeout) {
    }

    /**
     * Every Event item is handled in order, and non-event items are ignored. An exception from any
     * item stops the loop, skips cache.discard, reports failure to the hint and is rethrown as an
     * IOException.
     */
    @Override // io.sentry.transport.ITransport
    public final void send(SentryEnvelope envelope, Hint hint) throws IOException {
        IEnvelopeCache cache = this.cache;
        Object sdkHint = HintUtils.getSentrySdkHint(hint);
        try {
            cache.store(envelope, hint);
            Iterator it = envelope.getItems().iterator();
            while (it.hasNext()) {
                SentryEnvelopeItem item = (SentryEnvelopeItem) it.next();
                if (item.getHeader().getType() == SentryItemType.Event) {
                    byte[] data = item.getData();
                    JSONObject event = new JSONObject(new String(data, StandardCharsets.UTF_8));
                    JSONObject exception = event.optJSONObject("exception");
                    JSONArray values;
                    JSONObject firstValue;
                    String mechanismType = null;
                    // Reads exception.values[0].mechanism; if any level is missing, mechanism
                    // stays null, so the event is treated as non-ANR and sent directly.
                    JSONObject mechanism = (exception == null || (values = exception.optJSONArray("values")) == null || (firstValue = values.optJSONObject(0)) == null) ? null : firstValue.optJSONObject("mechanism");
                    if (mechanism != null) {
                        mechanismType = mechanism.optString("type");
                    }
                    // Example: on API 29 an ANR event goes straight to sendEvent; on API 30 and
                    // later it goes to persistAnrSnapshot instead and is not queued here.
                    if (Build.VERSION.SDK_INT < 30 || !"ANR".equals(mechanismType)) {
                        sendEvent(event);
                    } else {
                        persistAnrSnapshot(event);
                    }
                }
            }
            cache.discard(envelope);
            // Reports the outcome to the SDK hint, if it carries one.
            if (sdkHint instanceof BlockingFlushHint) {
                ((BlockingFlushHint) sdkHint).markFlushed();
            }
            if (sdkHint instanceof Retryable) {
                ((Retryable) sdkHint).setRetry(false);
            }
            if (sdkHint instanceof SubmissionResult) {
                ((SubmissionResult) sdkHint).setResult(true);
            }
        } catch (Exception e) {
            if (sdkHint instanceof Retryable) {
                ((Retryable) sdkHint).setRetry(true);
            }
            if (sdkHint instanceof SubmissionResult) {
                ((SubmissionResult) sdkHint).setResult(false);
            }
            throw new IOException("Native crash persistence failed", e);
        }
    }

    @Override // io.sentry.transport.ITransport
    public final RateLimiter getRateLimiter() {
        return null;
    }

    @Override // io.sentry.transport.ITransport
    public final void close() {
    }

    /**
     * Queues one event under an id derived from a key. The key is the SDK event_id, or, on API 30
     * and later when an exit record has exactly the event's timestamp in milliseconds, a key built
     * from that record. UUID.nameUUIDFromBytes is deterministic, so the same exit record always
     * yields the same id, whether it arrives by direct send or by ANR recovery.
     */
    public final void sendEvent(JSONObject event) throws IOException, JSONException {
        String eventKey = event.getString("event_id");
        if (Build.VERSION.SDK_INT >= 30) {
            long eventTimestamp = Instant.parse(event.getString("timestamp")).toEpochMilli();
            Context context = this.application;
            // A null package name with pid 0 and max 0 asks for this app's exit records with no
            // pid filter and no count limit.
            Iterable exitReasons = context.getSystemService(ActivityManager.class).getHistoricalProcessExitReasons(null, 0, 0);
            ApplicationExitInfo exitInfo = null;
            for (Object candidate : exitReasons) {
                // Only exact millisecond equality matches; an event 1 ms away from every record
                // keeps event_id as its key and gets no exit details.
                if (((ApplicationExitInfo) candidate).getTimestamp() == eventTimestamp) {
                    exitInfo = (ApplicationExitInfo) candidate;
                    break;
                }
            }
            if (exitInfo != null) {
                // Example: process name main, pid 4321, timestamp 1000 and reason 6 give
                // android-exit:main:4321:1000:6.
                eventKey = "android-exit:" + exitInfo.getProcessName() + ":" + exitInfo.getPid() + ":" + exitInfo.getTimestamp() + ":"
                        + exitInfo.getReason();
                JSONObject exitDetails = new JSONObject();
                exitDetails.put("pid", exitInfo.getPid());
                exitDetails.put("process_name", exitInfo.getProcessName());
                exitDetails.put("timestamp_ms", exitInfo.getTimestamp());
                exitDetails.put("reason", exitInfo.getReason());
                exitDetails.put("status", exitInfo.getStatus());
                exitDetails.put("importance", exitInfo.getImportance());
                // getRss() and getPss() report kilobytes.
                exitDetails.put("rss_bytes", exitInfo.getRss() * 1024);
                exitDetails.put("pss_bytes", exitInfo.getPss() * 1024);
                exitDetails.put("description", exitInfo.getDescription());
                event.put("exitInfo", exitDetails);
                byte[] processStateSummary = exitInfo.getProcessStateSummary();
                String processRunId = processStateSummary != null ? new String(processStateSummary, StandardCharsets.UTF_8) : null;
                File metadataFile = null;
                // The summary is used only if it is exactly 36 characters of lowercase hex digits
                // and hyphens, the shape of a UUID string, so it can't carry path separators into
                // the file name.
                if (processRunId != null && Pattern.compile("[a-f0-9-]{36}").matcher(processRunId).matches()) {
                    metadataFile = new File(context.getFilesDir(), "native_processes/" + processRunId + ".json");
                }
                JSONObject originalProcess = event.optJSONObject("originalProcess");
                // An originalProcess already in the event, as saved ANR snapshots carry, takes
                // precedence over the metadata file.
                if (originalProcess == null && metadataFile != null && metadataFile.exists()) {
                    FileInputStream stream = new AtomicFile(metadataFile).openRead();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8), 8192);
                    String text;
                    try {
                        // The reader is closed on both paths: closeFinally when reading throws,
                        // and close() after success.
                        text = TextStreamsKt.readText(bufferedReader);
                    } catch (Throwable error) {
                        try {
                            throw error;
                        } finally {
                            CloseableKt.closeFinally(bufferedReader, error);
                        }
                    }
                    bufferedReader.close();
                    originalProcess = new JSONObject(text);
                }
                if (originalProcess != null) {
                    long processUptime = originalProcess.getLong("processUptimeMs");
                    originalProcess.put("processUptimeAtExitMs",
                            exitInfo.getTimestamp() + processUptime - originalProcess.getLong("snapshotTimestampMs"));
                    event.put("originalProcess", originalProcess);
                    // Release becomes version+buildNumber of the exited process; for example, 2.1
                    // and 42 give 2.1+42.
                    event.put("release", originalProcess.getString("version") + "+" + originalProcess.getString("buildNumber"));
                } else {
                    // Without metadata, release and dist are removed and the event is flagged as
                    // lacking its original process.
                    event.remove("release");
                    event.remove("dist");
                    event.put("originalProcessUnavailable", true);
                }
            }
        }
        UUID uuid = UUID.nameUUIDFromBytes(eventKey.getBytes(StandardCharsets.UTF_8));
        JSONObject message = new JSONObject().put("id", uuid.toString()).put("sdkEvent", event);
        store.execute(new StoreReportTask(3, store, message));
    }

    /**
     * For each ANR exit record whose process state summary names a saved snapshot, turns that
     * snapshot into a system-confirmed ANR event, sends it and deletes the file. Snapshots with no
     * matching ANR record stay on disk for later calls. An exception on any snapshot stops the
     * remaining ones and reaches the caller.
     */
    public final void recoverAnrSnapshots() throws IOException, JSONException {
        if (Build.VERSION.SDK_INT < 30) {
            return;
        }
        Context context = this.application;
        File file = new File(context.getFilesDir(), "native_anr");
        if (file.isDirectory()) {
            Iterable exitReasons = context.getSystemService(ActivityManager.class).getHistoricalProcessExitReasons(null, 0, 0);
            ArrayList<ApplicationExitInfo> anrExits = new ArrayList<>();
            for (Object candidate : exitReasons) {
                if (((ApplicationExitInfo) candidate).getReason() == ApplicationExitInfo.REASON_ANR) {
                    anrExits.add((ApplicationExitInfo) candidate);
                }
            }
            for (ApplicationExitInfo applicationExitInfo : anrExits) {
                byte[] processStateSummary = applicationExitInfo.getProcessStateSummary();
                if (processStateSummary != null) {
                    String str = new String(processStateSummary, StandardCharsets.UTF_8);
                    if (Pattern.compile("[a-f0-9-]{36}").matcher(str).matches()) {
                        AtomicFile atomicFile = new AtomicFile(new File(file, str + ".json"));
                        File baseFile = atomicFile.getBaseFile();
                        File backupFile = new File(file, str + ".json.bak");
                        // The .bak file is checked too, because AtomicFile.openRead restores the
                        // base file from a backup left by an interrupted write.
                        if (baseFile.exists() || backupFile.exists()) {
                            FileInputStream stream = atomicFile.openRead();
                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8), 8192);
                            String text;
                            try {
                                text = TextStreamsKt.readText(bufferedReader);
                            } catch (Throwable error) {
                                try {
                                    throw error;
                                } finally {
                                    CloseableKt.closeFinally(bufferedReader, error);
                                }
                            }
                            bufferedReader.close();
                            JSONObject event = new JSONObject(text);
                            // Requires the exception.values[0].mechanism path that send found on
                            // ANR events; if a level is missing, JSONException ends recovery.
                            JSONObject mechanism = event.getJSONObject("exception").getJSONArray("values").getJSONObject(0).getJSONObject("mechanism");
                            mechanism.put("type", "AppExitInfoWithLocalSnapshot");
                            mechanism.put("handled", false);
                            JSONObject mechanismData = new JSONObject();
                            mechanismData.put("snapshot_timestamp", event.getString("timestamp"));
                            mechanismData.put("system_confirmed_anr", true);
                            mechanismData.put("stack_source", "live SDK watchdog snapshot");
                            mechanism.put("data", mechanismData);
                            // The timestamp is moved to the exit time so that sendEvent matches
                            // this exact exit record; the snapshot time is kept in
                            // snapshot_timestamp.
                            event.put("timestamp", Instant.ofEpochMilli(applicationExitInfo.getTimestamp()).toString());
                            sendEvent(event);
                            // Deleted only after sendEvent returns, so a failure leaves the
                            // snapshot for the next recovery.
                            atomicFile.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the event, with the current snapshot as originalProcess, to
     * native_anr/<processRunId>.json. It does so only while the system lists this pid as
     * NOT_RESPONDING and otherwise returns without saving. There is one file per process run, so a
     * later ANR in the same run replaces the earlier file.
     */
    public final void persistAnrSnapshot(JSONObject event) throws IOException, JSONException {
        List errorState = this.application.getSystemService(ActivityManager.class).getProcessesInErrorState();
        if (errorState == null) {
            errorState = CollectionsKt.emptyList();
        }
        if (errorState.isEmpty()) {
            return;
        }
        Iterator it = errorState.iterator();
        while (it.hasNext()) {
            ActivityManager.ProcessErrorStateInfo processErrorStateInfo = (ActivityManager.ProcessErrorStateInfo) it.next();
            if (processErrorStateInfo.pid == android.os.Process.myPid() && processErrorStateInfo.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
                JSONObject snapshot = (JSONObject) this.snapshotProvider.invoke();
                event.put("originalProcess", snapshot);
                File file = new File(this.application.getFilesDir(), "native_anr");
                if (!file.isDirectory() && !file.mkdirs()) {
                    throw new IllegalStateException("Check failed.");
                }
                AtomicFile atomicFile = new AtomicFile(new File(file, snapshot.getString("processRunId") + ".json"));
                String serialized = event.toString();
                byte[] bytes = serialized.getBytes(StandardCharsets.UTF_8);
                // Events larger than 1048576 bytes (1 MiB) are refused with
                // IllegalArgumentException, which send wraps in an IOException and reports as a
                // failed submission.
                if (bytes.length > 1048576) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                FileOutputStream stream = atomicFile.startWrite();
                try {
                    stream.write(bytes);
                    atomicFile.finishWrite(stream);
                } catch (Throwable error) {
                    atomicFile.failWrite(stream);
                    throw error;
                }
                File[] files = file.listFiles();
                if (files == null) {
                    files = new File[0];
                }
                // Only .json files count toward the limit of 100. Dropping the newest 100 of the
                // FileComparator(4) order (newest first) picks the files to delete.
                ArrayList jsonFiles = new ArrayList();
                for (File candidate : files) {
                    if (FilesKt.getExtension(candidate).equals("json")) {
                        jsonFiles.add(candidate);
                    }
                }
                // Example: with 101 .json files, one file is deleted.
                if (jsonFiles.size() > 100) {
                    Iterator it2 = CollectionsKt.drop(CollectionsKt.sortedWith(jsonFiles, new FileComparator(4)), 100).iterator();
                    while (it2.hasNext()) {
                        ((File) it2.next()).delete();
                    }
                }
                // Stops at the first matching entry, so the event is written at most once per
                // call.
                return;
            }
        }
    }
}
