/*
 * Tests custom tab sessions: a client callback binds to the custom tabs service, and a
 * CustomTabActivity opened with that session serves its URL and menu items to Dart and reports
 * navigation events back. setUp registers the client in a new session before each test; tab builds
 * the view intent carrying the session binder and two menu items, and call reads the newest
 * engine's reply on the custom_tabs channel.
 */
package net.zalnezo.browser.customtabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;

import engine.DartSide;
import engine.FlutterEngineWrapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import session.CustomTabsBinderStub;

import android.support.customtabs.ICustomTabsCallback;

@RunWith(RobolectricTestRunner.class)
public class CustomTabActivityTest {
    static final String CHANNEL = "net.zalnezo.browser/custom_tabs";

    /** The client app's session callback. */
    static final class Client extends Binder implements ICustomTabsCallback {
        final List<Integer> events = new ArrayList<>();

        Client() {
            // Attaching the interface makes the binder answer the callback descriptor, so the
            // session code can use it as a callback.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public void onNavigationEvent(int navigationEvent, Bundle extras) {
            events.add(navigationEvent);
        }
    }

    Application app;
    Client client = new Client();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DartSide.pump = () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
        ZalnezoCustomTabsService service = Robolectric.buildService(ZalnezoCustomTabsService.class).create().get();
        // newSession must accept the client, or no navigation events would reach it.
        assertTrue(((CustomTabsBinderStub) service.onBind(new Intent())).newSession(client));
    }

    Intent tab(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Bundle extras = new Bundle();
        extras.putBinder("android.support.customtabs.extra.SESSION", client);
        ArrayList<Bundle> items = new ArrayList<>();
        for (String title : new String[] {"Share", "Save"}) {
            Bundle item = new Bundle();
            item.putString("android.support.customtabs.customaction.MENU_ITEM_TITLE", title);
            item.putParcelable("android.support.customtabs.customaction.PENDING_INTENT",
                    PendingIntent.getActivity(app, title.length(), new Intent("client." + title), PendingIntent.FLAG_MUTABLE));
            items.add(item);
        }
        extras.putParcelableArrayList("android.support.customtabs.extra.MENU_ITEMS", items);
        return intent.putExtras(extras).setClass(app, CustomTabActivity.class);
    }

    Object call(String method, Object args) {
        DartSide.Reply reply = FlutterEngineWrapper.latest.dart.invokeMethod(CHANNEL, method, args).await(5000);
        // Gives back the error code instead of the value when the call failed, so tests compare
        // errors and values in the same way.
        return reply.error != null ? reply.error.code : reply.value;
    }

    @Test
    public void servesTheTabAndReportsNavigationEvents() {
        ActivityController<CustomTabActivity> tab = Robolectric.buildActivity(CustomTabActivity.class, tab("https://example.com/a")).setup();
        // The custom tab starts the engine at its own entrypoint instead of the default one.
        assertEquals("customTabsMain", FlutterEngineWrapper.latest.dart.entrypoint);
        assertEquals(Arrays.asList("Share", "Save"), call("getMenuItems", null));
        assertEquals("https://example.com/a", call("parseHttpUri", null));
        // Index 1 is Save, so its pending intent is fired with the tab's URL as data.
        assertEquals(null, call("sendMenuItem", java.util.Collections.singletonMap("index", 1)));
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals("client.Save", sent.getAction());
        assertEquals("https://example.com/a", sent.getDataString());
        // setup already resumed once, so the sequence is resume, pause, resume, pause, which gives
        // 5, 6, 5, 6.
        tab.pause().resume().pause();
        assertEquals(Arrays.asList(5, 6, 5, 6), client.events);
        // Once the engine is cleaned up, later resumes and pauses report nothing.
        tab.get().cleanUpFlutterEngine(FlutterEngineWrapper.latest);
        tab.resume().pause();
        assertEquals(Arrays.asList(5, 6, 5, 6), client.events);
    }

    @Test
    public void rejectsUrlsThatAreNotHttpWithAHost() {
        // An ftp URL is rejected, and sending a menu item then fails because the URL has to be
        // valid first.
        Robolectric.buildActivity(CustomTabActivity.class, tab("ftp://example.com/a")).setup();
        assertEquals("invalid_url", call("parseHttpUri", null));
        assertEquals("menu_item_failed", call("sendMenuItem", java.util.Collections.singletonMap("index", 0)));
        // An https URL with an empty host is also rejected.
        Robolectric.buildActivity(CustomTabActivity.class, tab("https:///path")).setup();
        assertEquals("invalid_url", call("parseHttpUri", null));
    }
}
