// Stand-in for Flutter's platform views controller (not served): the registered view types and
// the views that Dart created, built from creation parameters through the factory's own codec.
package engine;

import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PlatformViews implements PlatformViewRegistry {
    private final FlutterEngineWrapper engine;
    public final Map<String, PlatformViewFactory> factories = new LinkedHashMap<>();
    public final Map<Integer, PlatformView> views = new LinkedHashMap<>();

    PlatformViews(FlutterEngineWrapper engine) {
        this.engine = engine;
    }

    @Override
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        if (factories.containsKey(viewTypeId)) {
            return false;
        }
        factories.put(viewTypeId, factory);
        return true;
    }

    /** Dart creates a view: the parameters travel encoded, as the engine passes them. */
    public PlatformView create(String viewType, int id, Object creationParams) {
        PlatformViewFactory factory = factories.get(viewType);
        if (factory == null) {
            throw new IllegalStateException("Trying to create a platform view of unregistered type: " + viewType);
        }
        Object args = creationParams;
        if (factory.getCreateArgsCodec() != null && creationParams != null) {
            args = factory.getCreateArgsCodec().decodeMessage(
                    DartMessenger.readable(factory.getCreateArgsCodec().encodeMessage(creationParams)));
        }
        PlatformView view = factory.create(engine.activity != null ? engine.activity : engine.context, id, args);
        views.put(id, view);
        return view;
    }

    public void dispose(int id) {
        PlatformView view = views.remove(id);
        if (view != null) {
            view.dispose();
        }
    }

    void disposeAll() {
        for (Integer id : views.keySet().toArray(new Integer[0])) {
            dispose(id);
        }
    }
}
