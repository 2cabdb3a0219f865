package net.zalnezo.browser;

/** Process-wide engine state shared by MainActivity and CustomTabActivity. */
public final class EngineFlags {
    // Set once FlutterEngineSetup has registered the generated plug-ins.
    public static boolean installed;

    private EngineFlags() {
    }
}
