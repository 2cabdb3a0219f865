// Stand-in for Flutter's embedding (not served): textures that Flutter draws.
package io.flutter.view;

import android.graphics.SurfaceTexture;

public interface TextureRegistry {
    SurfaceTextureEntry createSurfaceTexture();

    interface SurfaceTextureEntry {
        SurfaceTexture surfaceTexture();

        long id();

        void release();
    }
}
