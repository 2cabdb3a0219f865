// Stand-in for Flutter's embedding (not served): the renderer's texture registry. No frame is
// drawn; a texture is a SurfaceTexture with an id, registered until released.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;

import io.flutter.view.TextureRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class FlutterRenderer implements TextureRegistry {
    private final AtomicLong nextId = new AtomicLong();
    public final Map<Long, SurfaceTexture> textures = new ConcurrentHashMap<>();

    @Override
    public SurfaceTextureEntry createSurfaceTexture() {
        final long id = nextId.getAndIncrement();
        // Unlike Flutter, the texture is never registered with an engine, so nothing written to it
        // gets drawn.
        final SurfaceTexture texture = new SurfaceTexture(0);
        textures.put(id, texture);
        return new SurfaceTextureEntry() {
            @Override
            public SurfaceTexture surfaceTexture() {
                return texture;
            }

            @Override
            public long id() {
                return id;
            }

            @Override
            public void release() {
                if (textures.remove(id) != null) {
                    texture.release();
                }
            }
        };
    }
}
