/*
 * Decodes with Android's ImageDecoder from a duplicate of the buffer, so the caller's position and
 * limit stay as they were. It passes a SizeHeaderListener that is given this decoder, whose target
 * field keeps the generator handle passed in. An IOException from the platform decoder turns into
 * a null result.
 */
package decoding;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;

import app.image.SizeHeaderListener;

import bridge.ImageGeneratorHandle;

import decodeconfig.DecodeOptions;

import java.io.IOException;
import java.nio.ByteBuffer;

/** Decodes an image with the platform decoder, reporting its header size to the attached image generator. */
public class PlatformImageDecoder {
    /**
     * Typed as Object, although the constructor only ever stores an ImageGeneratorHandle here.
     */
    public final Object target;
    public final int kind;

    public PlatformImageDecoder(ImageGeneratorHandle generator, int kind) {
        this.target = generator;
        this.kind = kind;
    }

    /** The decoded bitmap, or null when the data is no image; the buffer's position is kept. */
    public Bitmap decode(ByteBuffer buffer, DecodeOptions opts) {
        try {
            return ImageDecoder.decodeBitmap(ImageDecoder.createSource(buffer.duplicate()), new SizeHeaderListener(this));
        } catch (IOException e) {
            return null;
        }
    }
}
