/*
 * Holds one static flag that is shared across activities in the process. The private constructor
 * keeps the class from being instantiated.
 */
package net.zalnezo.browser;

/** Process-wide engine state shared by MainActivity and CustomTabActivity. */
public final class EngineFlags {
    // When set, both activities skip FlutterEngineSetup. Nothing sets it: every engine gets the
    // generated plug-ins, and FlutterEngineSetup skips an engine that already holds them.
    public static boolean installed;

    private EngineFlags() {
    }
}
