// The start's session: one Robolectric run that launches the app and reads commands from
// standard input until it ends or says "quit". Commands are in Commands.
package net.zalnezo.browser.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import engine.DartSide;
import engine.FlutterEngineWrapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public final class StartSession {
    static final String EOF = "\u0000eof";
    final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    final List<DartSide.Call> appCalls = new ArrayList<>();
    final List<FlutterEngineWrapper> engines = new ArrayList<>();
    Application app;

    static void out(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /** Runs the main thread's due work, with the clock moved on by the given time. */
    static void pump(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        out("android: application " + app.getClass().getName());
        DartSide.pump = () -> pump(2);
        launch(Commands.intent(System.getProperty(Start.INTENT), app));
        Commands commands = new Commands(this);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.put(line);
                }
            } catch (Exception ignored) {
                // standard input closed
            }
            lines.add(EOF);
        }, "start-stdin");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = lines.poll(10, TimeUnit.MILLISECONDS);
            pump(10);
            follow();
            commands.printLateReplies();
            if (line == null) {
                continue;
            }
            if (line.equals(EOF) || line.trim().equals("quit")) {
                break;
            }
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            try {
                commands.run(line.trim());
            } catch (Exception e) {
                out("start: " + e);
            }
            pump(0);
            follow();
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            finish(activities.get(i));
        }
        out("android: stopped");
    }

    Activity current() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /** Starts the activity that the intent resolves to in this app, as Android would. */
    void launch(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        ComponentName component = intent.getComponent();
        if (component == null && info != null && info.activityInfo != null) {
            ActivityInfo a = info.activityInfo;
            component = new ComponentName(a.packageName, a.name);
        }
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            out("android: intent " + Commands.describe(intent));
            return;
        }
        try {
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            intent.setComponent(component);
            // A running singleTask activity gets the intent instead of a new instance.
            if (app.getPackageManager().getActivityInfo(component, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
                for (ActivityController<? extends Activity> running : activities) {
                    if (running.get().getClass() == type) {
                        out("android: new intent " + component.getClassName());
                        running.newIntent(intent);
                        return;
                    }
                }
            }
            out("android: start " + component.getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            activities.add(controller);
        } catch (ClassNotFoundException | android.content.pm.PackageManager.NameNotFoundException e) {
            out("android: no activity " + component.getClassName());
        }
    }

    /** Follows what the app did since the last step: started activities, finished ones, engines. */
    void follow() {
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            launch(next);
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
            if (c.get().isFinishing()) {
                finish(c);
            }
        }
        FlutterEngineWrapper engine = FlutterEngineWrapper.latest;
        if (engine != null && !engines.contains(engine)) {
            engines.add(engine);
            out("engine: running " + engine.dart.entrypoint);
            engine.dart.listener = call -> {
                synchronized (appCalls) {
                    appCalls.add(call);
                    out("<- #" + appCalls.size() + " " + call.channel + (call.method != null ? " " + call.method : "")
                            + " " + Values.print(call.arguments) + (call.expectsAnswer() ? "  (answer #" + appCalls.size() + ")" : ""));
                }
            };
        }
    }

    void finish(ActivityController<? extends Activity> controller) {
        activities.remove(controller);
        out("android: finish " + controller.get().getClass().getName());
        controller.pause().stop().destroy();
    }
}
