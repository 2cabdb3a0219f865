/*
 * Keeps crash reports as JSON files under the app's files directory, written through AtomicFile so
 * that an interrupted write leaves the last complete copy in place. enqueueCrashReport reads the
 * enabled flag through readState before it writes anything, prepareReports moves an older
 * single-file report into the store, and listReports gives the stored report files. execute runs a
 * task under the store's own lock.
 */
package app.storage;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;

import org.json.JSONException;
import org.json.JSONObject;

import sorting.FileComparator;

/**
 * The crash store: state.json (the enabled flag) and one JSON file per pending report, in
 * files/app_crash_reports. Tasks run one at a time through execute.
 */
public final class CrashReportStore {
    public final Context context;
    public final File directory;
    public final int kind;

    public CrashReportStore(Context context, int kind) {
        this.context = context;
        this.directory = new File(context.getFilesDir(), "app_crash_reports");
        this.kind = kind;
    }

    public synchronized Object execute(Function0<?> task) {
        // The lock is this store instance, so two tasks passed to execute never overlap; whatever
        // the task returns comes back unchanged.
        return task.invoke();
    }

    /** The stored state, or an empty object when none was written. */
    public JSONObject readState() throws IOException, JSONException {
        return readJson(new AtomicFile(new File(directory, "state.json")));
    }

    /** The file's JSON object, or an empty one when neither the file nor its backup exists. */
    public static JSONObject readJson(AtomicFile file) throws IOException, JSONException {
        try {
            // readFully reads the backup in place of the base file when a backup is left from an
            // unfinished write.
            return new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
        } catch (FileNotFoundException e) {
            // Any other failure to open it (a plain file in place of its folder, say) reaches the caller.
            File base = file.getBaseFile();
            // Example: with neither state.json nor state.json.bak present, readState gives {}, so
            // optBoolean("enabled") reads false and enqueueCrashReport writes nothing.
            if (Files.notExists(base.toPath()) && Files.notExists(new File(base.getPath() + ".bak").toPath())) {
                return new JSONObject();
            }
            throw e;
        }
    }

    public static void writeJson(AtomicFile file, JSONObject json) throws IOException {
        // startWrite is outside the try, so a failure to open the file reaches the caller without
        // failWrite being called.
        FileOutputStream stream = file.startWrite();
        try {
            stream.write(json.toString().getBytes(StandardCharsets.UTF_8));
            // finishWrite commits the new bytes in place of the old file; on failure, failWrite
            // drops them, the old content stays, and the exception still reaches the caller.
            file.finishWrite(stream);
        } catch (IOException | RuntimeException e) {
            file.failWrite(stream);
            throw e;
        }
    }

    /** The pending reports, newest first. */
    public List<File> listReports() {
        // listFiles gives null when the directory is missing or cannot be read, and that case is
        // treated as having no reports.
        File[] files = directory.listFiles();
        List<File> reports = new ArrayList<>();
        for (File file : files != null ? files : new File[0]) {
            // Only state.json is left out by name, so every other .json file counts as a report;
            // files with any other extension, such as a leftover .bak, are skipped.
            if (FilesKt.getExtension(file).equals("json") && !file.getName().equals("state.json")) {
                reports.add(file);
            }
        }
        return CollectionsKt.sortedWith(reports, new FileComparator(0));
    }

    /** Moves a report left in files/app_crash.json into the store. */
    public void prepareReports() throws IOException, JSONException {
        AtomicFile legacy = new AtomicFile(new File(context.getFilesDir(), "app_crash.json"));
        // The backup is checked as well, so a report whose last write never finished is still
        // found; readFully then reads it from the backup.
        if (legacy.getBaseFile().exists() || new File(context.getFilesDir(), "app_crash.json.bak").exists()) {
            enqueueCrashReport(new JSONObject(new String(legacy.readFully(), StandardCharsets.UTF_8)));
            // The old file and its backup are deleted even when reporting is disabled and
            // enqueueCrashReport wrote nothing; if reading or enqueueing throws, this line is not
            // reached and the old file stays for the next call.
            legacy.delete();
        }
    }

    /**
     * Writes a report while reporting is enabled. The file is named after the report's id, so a
     * report sent again replaces the first copy.
     */
    public void enqueueCrashReport(JSONObject report) throws IOException, JSONException {
        if (!readState().optBoolean("enabled")) {
            return;
        }
        // A report without an id gets a random one, so it is stored under a name of its own and
        // does not replace any other report.
        String id = report.optString("id", UUID.randomUUID().toString());
        // nameUUIDFromBytes hashes the id into a name-based UUID, so the same id always gives the
        // same file name, and the id's own characters never reach the file system.
        UUID name = UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8));
        writeJson(new AtomicFile(new File(directory, name + ".json")), report);
    }
}
