// Stand-in for Flutter's embedding (not served): the engine call that hands an image generator the
// size read from an image's header. No engine or image generator runs here, so nothing takes it.
package io.flutter.embedding.engine;

public class FlutterJNI {
    public static void nativeImageHeaderCallback(long imageGeneratorAddress, int width, int height) {
    }
}
