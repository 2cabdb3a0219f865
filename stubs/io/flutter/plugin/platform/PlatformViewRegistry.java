// Stand-in for Flutter's embedding (not served): the view types that Dart may create.
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
