// The start: runs the app under Robolectric as Android would (the manifest's Application, then
// the launcher activity or the activity that the given intent resolves to) and plays the Dart
// side from standard input, one line a call. README lists the line syntax.
package net.zalnezo.browser.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Runs StartSession as a JUnit class so Robolectric sets up the app, after passing any arguments,
 * joined by spaces, as a system property that the session reads as its start intent. Failures
 * print with stack traces; output is flushed before exiting 0 on success, else 1.
 */
public final class Start {
    /** Robolectric runs the session in its own class loader, so the intent goes as a property. */
    static final String INTENT = "net.zalnezo.browser.start.intent";

    private Start() {}

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty(INTENT, String.join(" ", args));
        }
        Result result = JUnitCore.runClasses(StartSession.class);
        result.getFailures().forEach(f -> {
            System.out.println("start failed: " + f.getMessage());
            f.getException().printStackTrace(System.out);
        });
        System.out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
