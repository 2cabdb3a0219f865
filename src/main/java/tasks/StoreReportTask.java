/*
 * invoke hands one JSON object to the store's enqueueCrashReport: the stored message when kind is
 * 3, and otherwise payload parsed as JSON. Each constructor sets only one of message and payload,
 * so kind must match the constructor that was used.
 */
package tasks;

import app.storage.CrashReportStore;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

/**
 * A crash-store task run through CrashReportStore.execute. Kind 3 stores an SDK event message;
 * kind 4 stores a report that Dart wrote, given as JSON text.
 */
public final class StoreReportTask implements Function0<Object> {
    public final int kind;
    public final CrashReportStore store;
    public final JSONObject message;
    public final String payload;

    public StoreReportTask(int kind, CrashReportStore store, JSONObject message) {
        this.kind = kind;
        this.store = store;
        this.message = message;
        this.payload = null;
    }

    public StoreReportTask(int kind, String payload, CrashReportStore store) {
        this.kind = kind;
        this.store = store;
        this.message = null;
        this.payload = payload;
    }

    @Override
    public Object invoke() {
        try {
            // Any kind other than 3 parses payload, so malformed JSON text throws JSONException
            // here.
            store.enqueueCrashReport(kind == 3 ? message : new JSONObject(payload));
            return Unit.INSTANCE;
        } catch (Exception e) {
            // sneakyThrow always throws, so this outer throw is never reached. It lets invoke end
            // without a return value, and checked exceptions such as JSONException reach the
            // caller unwrapped.
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable unchanged, checked ones included.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
