/*
 * Wraps whatever handler was installed before it, so capturing a crash adds a step to the
 * uncaught-exception path and keeps the earlier behaviour.
 */
package app.crash;

/** The process's uncaught-exception handler: stores the crash, then hands it to the previous one. */
public final class UncaughtExceptionReporter implements Thread.UncaughtExceptionHandler {
    public final Thread.UncaughtExceptionHandler previous;
    public final int kind;

    public UncaughtExceptionReporter(Thread.UncaughtExceptionHandler previous, int kind) {
        this.previous = previous;
        this.kind = kind;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        try {
            CrashReporter.INSTANCE.reportCrash(thread, error);
        } finally {
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        }
    }
}
