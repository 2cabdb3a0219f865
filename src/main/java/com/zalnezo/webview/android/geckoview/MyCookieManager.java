/*
 * Bridges Flutter cookie calls to a Gecko web extension over a port and returns each reply to the
 * waiting Flutter result. onMethodCall gives each request a numeric id, parks its result in
 * pending and its JSON message in queued, and calls flush, which posts queued messages only once
 * onConnect has supplied a port. onPortMessage matches replies to results by id and converts the
 * JSON payload with decode. A 15-second timeout, a port disconnect or dispose fails whatever is
 * still waiting, and all three paths share the same two maps and port field.
 */
package com.zalnezo.webview.android.geckoview;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.zalnezo.webview.android.geckoview.types.ChannelDelegateImpl;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.geckoview.WebExtension;

public class MyCookieManager extends ChannelDelegateImpl implements WebExtension.MessageDelegate, WebExtension.PortDelegate {
    public static final String METHOD_CHANNEL_NAME = "com.zalnezo/zalnezo_webview_gecko_cookiemanager";
    public static final String NATIVE_APP = "zalnezo_webview_gecko_cookies";

    /**
     * Messages built but not yet posted, keyed by request id; emptied by flush once a port exists,
     * per id by a timeout, and wholesale by failPending.
     */
    private final Map<String, JSONObject> queued = new HashMap<>();
    /**
     * Flutter results waiting for a reply, keyed by the same id; each path that answers a result
     * removes it first, so a result is answered at most once.
     */
    private final Map<String, MethodChannel.Result> pending = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebExtension.Port port;
    /**
     * Pre-incremented before use, so the first request gets id "1", the second "2", and so on.
     */
    private long nextId;

    public MyCookieManager(ZalnezoWebViewFlutterPlugin plugin) {
        super(new MethodChannel(plugin.messenger, METHOD_CHANNEL_NAME));
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        final Object arguments = call.arguments;

        switch (call.method) {
            case "getCookies":
            case "getAllCookies":
            case "setCookie":
            case "deleteCookie":
            case "deleteCookies":
            case "deleteAllCookies": {
                // The extension must echo this string back in the reply's "id" field for
                // onPortMessage to find the result.
                final String id = Long.toString(++nextId);
                try {
                    final JSONObject message = new JSONObject();
                    message.put("id", id);
                    message.put("method", call.method);
                    // Arguments that are not a map, such as null or a list, are sent as an empty
                    // object.
                    message.put("args", arguments instanceof Map ?
                            new JSONObject((Map<?, ?>) arguments) : new JSONObject());
                    // The result is registered before flush so that a reply arriving over the port
                    // can find it.
                    pending.put(id, result);
                    queued.put(id, message);
                    flush();
                    // The timeout is not cancelled when a reply arrives; by then pending no longer
                    // holds the id, so onRequestTimeout does nothing.
                    handler.postDelayed(() -> onRequestTimeout(id, call), 15000);
                } catch (JSONException error) {
                    // Building the message failed before anything was stored, so only this call is
                    // answered and nothing is queued.
                    result.error("cookie_request_failed", error.toString(), null);
                }
                break;
            }
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Also removes the queued message, so a request that timed out while no port was connected is
     * never sent later.
     */
    public void onRequestTimeout(String id, MethodCall call) {
        queued.remove(id);
        final MethodChannel.Result result = pending.remove(id);
        if (result != null) {
            result.error("cookie_timeout", "Gecko cookie operation timed out: " + call.method, null);
        }
    }

    @Override
    public void dispose() {
        // Waiting callers are failed before the port goes away, so each of them gets an error
        // rather than no answer.
        failPending("Gecko cookie manager disposed");
        handler.removeCallbacksAndMessages(null);
        if (port != null) {
            port.disconnect();
        }
        port = null;
        super.dispose();
    }

    @Override
    public void onConnect(@NonNull WebExtension.Port port) {
        // A new port replaces the old one, which is disconnected; the same port connecting again
        // is kept.
        if (this.port != null && this.port != port) {
            this.port.disconnect();
        }
        this.port = port;
        this.port.setDelegate(this);
        // Posts requests that were queued while no port was connected.
        flush();
    }

    @Override
    public void onDisconnect(@NonNull WebExtension.Port disconnected) {
        // Disconnects from stale ports, such as one replaced in onConnect, are ignored so they do
        // not fail requests sent over the current port.
        if (port != disconnected) {
            return;
        }
        port = null;
        failPending("Gecko cookie bridge disconnected");
    }

    @Override
    public void onPortMessage(@NonNull Object message, @NonNull WebExtension.Port sourcePort) {
        // Messages from any other port, and those that are not JSON objects, are dropped.
        if (sourcePort != port || !(message instanceof JSONObject)) {
            return;
        }

        final JSONObject response = (JSONObject) message;
        // A missing id gives "", which matches no request because ids start at "1", so that reply
        // is ignored.
        final MethodChannel.Result result = pending.remove(response.optString("id"));
        if (result == null) {
            return;
        }
        // An "error" key takes precedence even when a result is also present.
        if (response.has("error")) {
            result.error("cookie_request_failed", response.optString("error"), null);
            return;
        }
        result.success(decode(response.opt("result")));
    }

    private void flush() {
        if (port == null) {
            return;
        }
        // Values are copied before posting; because they come from a HashMap, messages may go out
        // in a different order than they were requested.
        for (JSONObject message : new ArrayList<>(queued.values())) {
            port.postMessage(message);
        }
        queued.clear();
    }

    /**
     * Also clears queued, so no failed request is posted to a later port.
     */
    private void failPending(String message) {
        for (MethodChannel.Result next : pending.values()) {
            next.error("cookie_request_failed", message, null);
        }
        pending.clear();
        queued.clear();
    }

    /**
     * Works recursively: JSONObject.NULL becomes null, arrays become lists, objects become maps,
     * and other values pass through unchanged; for example {"a":[1,null]} becomes a map whose "a"
     * holds the list [1, null].
     */
    private Object decode(Object value) {
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONArray) {
            final JSONArray array = (JSONArray) value;
            final List<Object> values = new ArrayList<>();
            for (int index = 0; index < array.length(); index += 1) {
                values.add(decode(array.opt(index)));
            }
            return values;
        }
        if (value instanceof JSONObject) {
            final JSONObject object = (JSONObject) value;
            final Map<String, Object> values = new HashMap<>();
            final Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                values.put(key, decode(object.opt(key)));
            }
            return values;
        }
        return value;
    }
}
