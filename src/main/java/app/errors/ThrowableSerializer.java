/*
 * Turns a Throwable into the three JSON fields that describe the error of a crash report.
 */
package app.errors;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/** The error fields of a crash report: type, message and the full stack trace with causes. */
public final class ThrowableSerializer {
    public JSONObject toJson(Throwable error) throws JSONException {
        // org.json drops a key that is put with a null value, so an error without a message has no
        // errorMessage field; errorType holds the full class name, such as
        // java.lang.IllegalStateException.
        return new JSONObject()
                .put("errorType", error.getClass().getName())
                .put("errorMessage", error.getMessage())
                .put("stackTrace", Log.getStackTraceString(error));
    }
}
