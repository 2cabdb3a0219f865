/*
 * Handles read, write and delete by loading the whole JSON object from the file, changing one key,
 * and writing the whole object back. All of this happens while a static lock is held, so calls
 * from every handler instance in the process run one at a time. Any other method is answered
 * notImplemented before its arguments are read.
 */
package storage;

import android.content.Context;
import android.util.AtomicFile;

import app.storage.CrashReportStore;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity_storage channel's handler: string values by key, kept in one JSON file in the
 * app's private files (an AtomicFile, read and written as the crash store does). Both activities
 * share the file, so every access holds one lock.
 */
public final class ActivityStorageHandler implements MethodChannel.MethodCallHandler {
    /**
     * Static, so separate instances created for each activity share it. It only orders access
     * within this process.
     */
    private static final Object LOCK = new Object();
    private final AtomicFile file;

    public ActivityStorageHandler(Context context) {
        this.file = new AtomicFile(new File(context.getFilesDir(), "activity_storage.json"));
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (!"read".equals(call.method) && !"write".equals(call.method) && !"delete".equals(call.method)) {
            result.notImplemented();
            return;
        }
        try {
            String key = call.argument("key");
            // value is read only for write, so read and delete ignore any value argument.
            String value = "write".equals(call.method) ? call.argument("value") : null;
            // For example, a write with a key but no value is refused here before the file is
            // touched, while read and delete need only a key.
            if (key == null || ("write".equals(call.method) && value == null)) {
                result.error("invalid_argument", "A key and, to write, a value are required", null);
                return;
            }
            synchronized (LOCK) {
                JSONObject values = CrashReportStore.readJson(file);
                if ("read".equals(call.method)) {
                    // A missing key is answered with null rather than an error.
                    result.success(values.has(key) ? values.getString(key) : null);
                    return;
                }
                if ("write".equals(call.method)) {
                    values.put(key, value);
                } else {
                    values.remove(key);
                }
                CrashReportStore.writeJson(file, values);
            }
            // Reached only by write and delete, because read has already replied inside the lock.
            result.success(null);
        } catch (ClassCastException e) {
            // call.argument is generic, so a non-String key or value throws ClassCastException at
            // its assignment and is answered as invalid_argument.
            result.error("invalid_argument", e.getMessage(), null);
        } catch (IOException | JSONException e) {
            result.error("storage_failed", e.getMessage(), null);
        }
    }
}
