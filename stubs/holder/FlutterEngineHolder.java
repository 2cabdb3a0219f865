// Stand-in for Flutter's embedding (not served): the engine's Dart executor, which holds the
// binary messenger that channels are built on.
package holder;

import engine.DartMessenger;

public final class FlutterEngineHolder {
    public final DartMessenger binaryMessenger;

    public FlutterEngineHolder(DartMessenger binaryMessenger) {
        this.binaryMessenger = binaryMessenger;
    }
}
