// The start's commands, one line each (README lists them with examples).
package net.zalnezo.browser.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import engine.DartSide;
import engine.FlutterEngineWrapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns each input line into a simulated action on the running app: the first word picks a handler
 * from the table and the handler gets the rest of the line. Handlers reach Android through the
 * session (its activity controllers, the app's calls and launch), Dart through the engine of the
 * top activity, and the GeckoView extension through static hooks. Replies that miss the two-second
 * wait stay in pending until printLateReplies prints them between lines. Ports are numbered by
 * their place in ports, and the constructor installs the page-side callbacks that give ports
 * opened by the app their numbers.
 */
final class Commands {
    /**
     * A handler gets the text after the command word, or an empty string when there is none; any
     * exception it throws goes out of run to the caller.
     */
    interface Command {
        void run(String rest) throws Exception;
    }

    final StartSession session;
    final Map<String, Command> table = new HashMap<>();

    Commands(StartSession session) {
        this.session = session;
        table.put("call", this::call);
        table.put("send", this::send);
        table.put("answer", this::answer);
        table.put("answer-error", this::answerError);
        // With no text this starts the app's launcher intent, because intent treats a blank line
        // that way.
        table.put("start", rest -> session.launch(intent(rest, session.app)));
        table.put("new-intent", this::newIntent);
        // Like low-memory and finish, this needs an activity already running, since current()
        // gives null when none is.
        table.put("trim", rest -> session.current().onTrimMemory(Integer.parseInt(rest.trim())));
        table.put("low-memory", rest -> session.current().onLowMemory());
        // The loop keeps the main looper and the session's follow step going for the given real
        // time: "wait 100" ends after about 100 ms of wall clock, each pass moving the looper's
        // clock on by 10 ms and sleeping 10 ms.
        table.put("wait", rest -> {
            long end = System.currentTimeMillis() + Long.parseLong(rest.trim());
            while (System.currentTimeMillis() < end) {
                StartSession.pump(10);
                session.follow();
                Thread.sleep(10);
            }
        });
        table.put("view", this::view);
        table.put("dispose-view", rest -> engine().platformViews.dispose(Integer.parseInt(rest.trim())));
        table.put("finish", rest -> session.current().finish());
        table.put("customtab", this::customTab);
        table.put("port-connect", this::portConnect);
        table.put("port-post", this::portPost);
        table.put("port-disconnect", rest -> port(rest.trim()).disconnectFromPage());
        table.put("page-message", this::pageMessage);
        table.put("native", this::nativeCall);
        // Joining the thread makes the command return only after the thread has died, so whatever
        // the uncaught exception prints comes before the next line is read.
        table.put("throw", rest -> {
            // A thread of the app dies of an uncaught exception.
            Thread thread = new Thread(() -> {
                throw new IllegalStateException(rest.trim());
            }, "app-worker");
            thread.start();
            thread.join();
        });
        table.put("sentry-event", rest -> io.sentry.Sentry.captureMessage(rest.trim()));
        // This replaces the static page side with one that prints what the app sends to the page;
        // portNumber gives a port it has not seen yet the next free number.
        org.mozilla.geckoview.WebExtension.pageSide = new org.mozilla.geckoview.WebExtension.PageSide() {
            @Override
            public void onAppMessage(org.mozilla.geckoview.WebExtension.Port port, JSONObject message) {
                StartSession.out("page <- port " + portNumber(port) + " " + message);
            }

            @Override
            public void onAppDisconnect(org.mozilla.geckoview.WebExtension.Port port) {
                StartSession.out("page <- port " + portNumber(port) + " disconnected");
            }
        };
    }

    /**
     * The line is split only once, so "call ch m {\"a\": 1}" gives the word "call" and the text
     * "ch m {\"a\": 1}" with its spaces kept.
     */
    void run(String line) throws Exception {
        String[] parts = line.split("\\s+", 2);
        Command command = table.get(parts[0]);
        if (command == null) {
            StartSession.out("start: unknown command " + parts[0]);
            return;
        }
        command.run(parts.length > 1 ? parts[1] : "");
    }

    /**
     * Pads the result to n entries so callers can read every index, and the last entry keeps the
     * remainder: split("ch m [1, 2]", 3) gives "ch", "m" and "[1, 2]", while split("ch", 3) gives
     * "ch", "" and "".
     */
    static String[] split(String rest, int n) {
        String[] parts = rest.trim().split("\\s+", n);
        String[] out = new String[n];
        for (int i = 0; i < n; i++) {
            out[i] = i < parts.length ? parts[i] : "";
        }
        return out;
    }

    /** The engine of the activity on top, which Dart's lines reach. */
    FlutterEngineWrapper engine() {
        Activity top = session.current();
        // When the top activity is not a HostActivity, or no activity runs, the most recently
        // recorded engine is used instead.
        return top instanceof embedding.HostActivity ? ((embedding.HostActivity) top).getFlutterEngine() : FlutterEngineWrapper.latest;
    }

    static String show(DartSide.Reply reply) {
        // Only a finished reply with a value and no error prints that value in Values syntax;
        // every other reply prints its own string form.
        return reply.done && !reply.notImplemented && reply.error == null ? Values.print(reply.value) : reply.toString();
    }

    /**
     * Entries are set to null when printed instead of being removed, so a reply's number, its
     * index plus one, stays the same for the whole session.
     */
    final List<DartSide.Reply> pending = new java.util.ArrayList<>();

    /** Prints a reply that came within two seconds; a later one is printed when it comes. */
    void printReply(DartSide.Reply reply) {
        if (reply.await(2000).done) {
            StartSession.out("-> " + show(reply));
        } else {
            pending.add(reply);
            // The printed number is the reply's 1-based place in pending, the same number that
            // printLateReplies uses later.
            StartSession.out("-> (pending reply " + pending.size() + ")");
        }
    }

    /** Prints the pending replies that have come since the last step. */
    void printLateReplies() {
        for (int i = 0; i < pending.size(); i++) {
            DartSide.Reply reply = pending.get(i);
            if (reply != null && reply.done) {
                // Clearing the slot prints each late reply once without moving the replies after
                // it.
                pending.set(i, null);
                StartSession.out("-> reply " + (i + 1) + ": " + show(reply));
            }
        }
    }

    /** call CHANNEL METHOD [JSON]: Dart calls a method on a MethodChannel. */
    void call(String rest) throws Exception {
        String[] p = split(rest, 3);
        // Without a third part the arguments are null, since Values.parse gives null for empty
        // text.
        printReply(engine().dart.invokeMethod(p[0], p[1], Values.parse(p[2])));
    }

    /** send CHANNEL [JSON]: Dart sends a message on a BasicMessageChannel (a Pigeon API). */
    void send(String rest) throws Exception {
        String[] p = split(rest, 2);
        printReply(engine().dart.send(p[0], Values.parse(p[1])));
    }

    DartSide.Call appCall(String number) {
        synchronized (session.appCalls) {
            // Accepts "3" or "#3" and counts from 1, matching the numbers the session prints when
            // the app calls; the lock is shared with the listener that adds calls.
            return session.appCalls.get(Integer.parseInt(number.replace("#", "")) - 1);
        }
    }

    /** answer N [JSON]: Dart answers the app's call number N. */
    void answer(String rest) throws Exception {
        String[] p = split(rest, 2);
        appCall(p[0]).answer(Values.parse(p[1]));
    }

    /** answer-error N CODE [MESSAGE]: Dart answers the app's call number N with an error. */
    void answerError(String rest) {
        String[] p = split(rest, 3);
        // An empty message is passed as null, and the details are always null.
        appCall(p[0]).answerError(p[1], p[2].isEmpty() ? null : p[2], null);
    }

    /** new-intent JSON: Android delivers a new intent to the running activity. */
    void newIntent(String rest) throws Exception {
        // The intent goes to the top controller, and the top activity serves as its context, so an
        // empty line delivers that package's launcher intent.
        session.activities.get(session.activities.size() - 1).newIntent(intent(rest, session.current()));
    }

    /** view TYPE ID [JSON]: Dart creates a platform view with its creation parameters. */
    void view(String rest) throws Exception {
        String[] p = split(rest, 3);
        // Dart always sends creation parameters for these view types: an empty map when the line has none.
        Object params = p[2].isEmpty() ? new HashMap<String, Object>() : Values.parse(p[2]);
        android.view.View view = engine().platformViews.create(p[0], Integer.parseInt(p[1]), params).getView();
        // Flutter sizes a platform view; here it gets the window's size.
        android.util.DisplayMetrics metrics = session.app.getResources().getDisplayMetrics();
        view.measure(android.view.View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, android.view.View.MeasureSpec.EXACTLY));
        // Layout after the exact measure gives the view and its children real bounds at the
        // window's size.
        view.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        StartSession.out("-> view " + p[1]);
    }

    /** The client app of a Custom Tab: its session callback prints the navigation events. */
    static final class TabClient extends android.os.Binder implements android.support.customtabs.ICustomTabsCallback {
        TabClient() {
            // Attaching the interface makes queryLocalInterface with this descriptor return this
            // object, so a service in the same process calls it directly.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public void onNavigationEvent(int navigationEvent, Bundle extras) {
            StartSession.out("client: navigation event " + navigationEvent);
        }
    }

    /**
     * customtab URL [TITLE ...]: a client app binds the Custom Tabs service, opens a session and
     * starts a VIEW intent with the session and one menu item per title.
     */
    void customTab(String rest) {
        // Split without a limit: the first word is the URL and each later word is one menu title,
        // so a title cannot hold a space.
        String[] p = rest.trim().split("\\s+");
        Context app = session.app;
        // The service is built and created by Robolectric and bound with the Custom Tabs action;
        // the printed line shows what newSession returns for this client.
        android.os.IBinder binder = org.robolectric.Robolectric
                .buildService(net.zalnezo.browser.customtabs.ZalnezoCustomTabsService.class).create().get()
                .onBind(new Intent("android.support.customtabs.action.CustomTabsService"));
        TabClient client = new TabClient();
        StartSession.out("client: newSession " + ((session.CustomTabsBinderStub) binder).newSession(client));
        Bundle extras = new Bundle();
        // The session extra carries the same client binder that was passed to newSession.
        extras.putBinder("android.support.customtabs.extra.SESSION", client);
        java.util.ArrayList<Bundle> items = new java.util.ArrayList<>();
        for (int i = 1; i < p.length; i++) {
            Bundle item = new Bundle();
            item.putString("android.support.customtabs.customaction.MENU_ITEM_TITLE", p[i]);
            // Each item's pending intent gets request code i and an action built from its title.
            item.putParcelable("android.support.customtabs.customaction.PENDING_INTENT", android.app.PendingIntent.getActivity(
                    app, i, new Intent("client.menu." + p[i]), android.app.PendingIntent.FLAG_MUTABLE));
            items.add(item);
        }
        extras.putParcelableArrayList("android.support.customtabs.extra.MENU_ITEMS", items);
        // If no activity of this app resolves the VIEW intent, launch prints the intent instead of
        // starting anything.
        session.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(p[0])).putExtras(extras));
    }

    static final String BRIDGE_ID = "zalnezo-webview-gecko-bridge@zalnezo.net";
    /**
     * Ports are never removed, so a port keeps its number after it disconnects.
     */
    final List<org.mozilla.geckoview.WebExtension.Port> ports = new java.util.ArrayList<>();

    /**
     * Synchronized because both commands and the page-side callbacks number ports through this
     * list.
     */
    synchronized int portNumber(org.mozilla.geckoview.WebExtension.Port port) {
        if (!ports.contains(port)) {
            ports.add(port);
        }
        return ports.indexOf(port) + 1;
    }

    synchronized org.mozilla.geckoview.WebExtension.Port port(String number) {
        return ports.get(Integer.parseInt(number) - 1);
    }

    /** The session of platform view ID (the GeckoView inside it), or null for "background". */
    org.mozilla.geckoview.GeckoSession session(String view) {
        if (view.equals("background")) {
            return null;
        }
        // A breadth-first walk from the platform view's root: the first GeckoView met, level by
        // level, gives the session.
        java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<>();
        views.add(engine().platformViews.views.get(Integer.parseInt(view)).getView());
        while (!views.isEmpty()) {
            android.view.View v = views.poll();
            if (v instanceof org.mozilla.geckoview.GeckoView) {
                return ((org.mozilla.geckoview.GeckoView) v).getSession();
            }
            if (v instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                    views.add(((android.view.ViewGroup) v).getChildAt(i));
                }
            }
        }
        throw new IllegalArgumentException("no GeckoView in view " + view);
    }

    /** The installed extension with this id (the built-in bridge by default). */
    static org.mozilla.geckoview.WebExtension extension(String id) throws Exception {
        org.mozilla.geckoview.GeckoResult<List<org.mozilla.geckoview.WebExtension>> list =
                com.zalnezo.webview.android.geckoview.webview.ZalnezoWebViewManager.geckoRuntime.getWebExtensionController().list();
        // A one-slot array lets the callback store its result, since a lambda cannot assign a
        // local variable.
        Object[] found = new Object[1];
        list.accept(all -> {
            for (org.mozilla.geckoview.WebExtension e : all) {
                // If two extensions had the same id, the last in the list would win.
                if (e.id.equals(id)) {
                    found[0] = e;
                }
            }
        }, error -> { });
        // The list arrives through the main looper, so it is pumped up to 500 times at 2 ms of
        // clock each; the error callback does nothing, so a failed list also ends in the exception
        // below.
        for (int i = 0; i < 500 && found[0] == null; i++) {
            StartSession.pump(2);
        }
        if (found[0] == null) {
            throw new IllegalArgumentException("no extension " + id);
        }
        return (org.mozilla.geckoview.WebExtension) found[0];
    }

    /**
     * port-connect VIEW|background NATIVEAPP [EXTENSION_ID]: the extension's page (a content
     * script in the view's session, or the background) connects a native port.
     */
    void portConnect(String rest) throws Exception {
        String[] p = split(rest, 3);
        org.mozilla.geckoview.WebExtension.Port port =
                extension(p[2].isEmpty() ? BRIDGE_ID : p[2]).connectFromPage(session(p[0]), p[1]);
        StartSession.out("-> port " + portNumber(port));
    }

    /** port-post N JSON: the page posts a message on port N. */
    void portPost(String rest) throws Exception {
        String[] p = split(rest, 2);
        // The message must be a JSON object, as must page-message's.
        port(p[0]).postFromPage(new JSONObject(p[1]));
    }

    /** page-message VIEW|background NATIVEAPP JSON: the page sends a one-off native message. */
    void pageMessage(String rest) throws Exception {
        String[] p = split(rest, 3);
        // The command returns at once; the answer or error is printed when the result completes.
        extension(BRIDGE_ID).messageFromPage(session(p[0]), p[1], new JSONObject(p[2]))
                .accept(answer -> StartSession.out("-> " + answer), error -> StartSession.out("-> error " + error));
    }

    /**
     * Counts native calls so each gets a number from 1, shown with both its start and its answer.
     */
    int nativeCalls;

    /**
     * native OP [JSON] [CAP]: the automation host calls invokeFromNative on a worker thread; the
     * answer is printed as its tag byte and body when it comes.
     */
    void nativeCall(String rest) {
        String[] p = rest.trim().split("\\s+", 2);
        String payload = p.length > 1 ? p[1].trim() : null;
        long cap = -1;
        // A trailing integer word is the cap: "native op {\"a\":1} 4096" gives payload {"a":1} and
        // cap 4096. Because the space must come after the first character, "native op 5" keeps 5
        // as the payload with no cap, and the cap stays -1.
        int space = payload == null ? -1 : payload.lastIndexOf(' ');
        if (space > 0 && payload.substring(space + 1).matches("-?\\d+")) {
            cap = Long.parseLong(payload.substring(space + 1));
            payload = payload.substring(0, space).trim();
        }
        int number = ++nativeCalls;
        com.zalnezo.webview.android.geckoview.automation.GeckoAutomationBridge bridge =
                ((com.zalnezo.webview.android.geckoview.ZalnezoWebViewFlutterPlugin) engine().plugins.registered
                        .get(com.zalnezo.webview.android.geckoview.ZalnezoWebViewFlutterPlugin.class)).geckoAutomationBridge;
        byte[] bytes = payload == null ? null : payload.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // A final copy of the cap for the worker's lambda.
        long limit = cap;
        Thread worker = new Thread(() -> {
            // The first byte of the answer is printed as a number, the rest decoded as UTF-8; this
            // runs on the worker, so it can appear between later lines.
            byte[] out = bridge.invokeFromNative(p[0], bytes, limit);
            StartSession.out("native #" + number + " -> " + out[0] + " "
                    + new String(out, 1, out.length - 1, java.nio.charset.StandardCharsets.UTF_8));
        }, "automation-host");
        // As a daemon, a call that never returns cannot keep the JVM running.
        worker.setDaemon(true);
        worker.start();
        StartSession.out("native #" + number + " " + p[0]);
    }

    /**
     * An intent from JSON: {"action", "data", "type", "class", "extras": {...}}; a bare URL is a
     * VIEW intent for it, and nothing is the launcher intent of this app.
     */
    static Intent intent(String text, Context context) throws Exception {
        if (text == null || text.trim().isEmpty()) {
            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // When the package has no launch intent, a MAIN intent limited to the package stands
            // in.
            return launcher != null ? launcher : new Intent(Intent.ACTION_MAIN).setPackage(context.getPackageName());
        }
        text = text.trim();
        if (!text.startsWith("{")) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(text));
        }
        JSONObject json = new JSONObject(text);
        Intent intent = new Intent(json.optString("action", Intent.ACTION_VIEW));
        // setData and setType each clear the other in Android, so both go through one
        // setDataAndType call.
        if (json.has("data") || json.has("type")) {
            intent.setDataAndType(json.has("data") ? Uri.parse(json.getString("data")) : null, json.optString("type", null));
        }
        if (json.has("class")) {
            // The class is always taken within the context's own package.
            intent.setClassName(context.getPackageName(), json.getString("class"));
        }
        JSONObject extras = json.optJSONObject("extras");
        if (extras != null) {
            intent.putExtras(bundle(extras));
        }
        return intent;
    }

    /**
     * Integer values become ints and other numbers longs; nested objects become bundles, arrays
     * become bundle lists (so they must hold only objects), and anything else goes as its string,
     * null included.
     */
    static Bundle bundle(JSONObject json) throws Exception {
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Number) {
                bundle.putLong(key, ((Number) value).longValue());
            } else if (value instanceof JSONObject) {
                bundle.putBundle(key, bundle((JSONObject) value));
            } else if (value instanceof JSONArray) {
                java.util.ArrayList<Bundle> list = new java.util.ArrayList<>();
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) {
                    list.add(bundle(array.getJSONObject(i)));
                }
                bundle.putParcelableArrayList(key, list);
            } else {
                bundle.putString(key, String.valueOf(value));
            }
        }
        return bundle;
    }

    static String describe(Intent intent) {
        StringBuilder out = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            out.append(' ').append(intent.getData());
        }
        if (intent.getType() != null) {
            out.append(" type=").append(intent.getType());
        }
        if (intent.getExtras() != null) {
            List<String> keys = new java.util.ArrayList<>(intent.getExtras().keySet());
            // Only the extra keys are shown, sorted so the output does not depend on map order.
            java.util.Collections.sort(keys);
            out.append(" extras=").append(keys);
        }
        return out.toString();
    }
}
