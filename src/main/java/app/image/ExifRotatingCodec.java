/*
 * Decodes images through the parent decoder, with two behaviours chosen by variant. Variant 0
 * returns the parent's bitmap as is when there is one. Otherwise it decodes the bytes with
 * BitmapFactory as ARGB_8888, rotates them by opts.rotation and applies opts.sizing. Any other
 * variant applies opts.sizing to the parent's result.
 */
package app.image;

import decodeconfig.DecodeOptions;

import bridge.ImageGeneratorHandle;

import bitmaps.BitmapSizing;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import decoding.PlatformImageDecoder;

public final class ExifRotatingCodec extends PlatformImageDecoder {
    public final int variant;

    public ExifRotatingCodec(ImageGeneratorHandle generator, int variant) {
        super(generator, 19);
        this.variant = variant;
    }

    @Override
    public final Bitmap decode(ByteBuffer buffer, DecodeOptions opts) {
        Bitmap decoded;
        switch (variant) {
            case 0:
                // A non-null result is returned without rotation or sizing.
                decoded = super.decode(buffer, opts);
                if (decoded != null) {
                    break;
                }
                // Fall back to BitmapFactory and apply the rotation by hand.
                int size = buffer.remaining();
                // Copies the remaining bytes; the rewind after the copy sets the position to 0.
                byte[] data = new byte[size];
                buffer.get(data);
                ((Buffer) buffer).rewind();
                android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
                // ARGB_8888 keeps full colour and alpha in the fallback bitmap.
                options.inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888;
                Bitmap raw = android.graphics.BitmapFactory.decodeByteArray(data, 0, size, options);
                // An undecodable image stays null; applySizing passes null on.
                if (opts.rotation != 0 && raw != null) {
                    android.graphics.Matrix m = new android.graphics.Matrix();
                    m.postRotate(opts.rotation);
                    // The matrix gives a new bitmap sized to the rotated bounds, so 400x300 turned
                    // by 90 degrees becomes 300x400 and the unrotated bitmap can be recycled next.
                    Bitmap rotated = android.graphics.Bitmap.createBitmap(raw, 0, 0, raw.getWidth(), raw.getHeight(), m, true);
                    raw.recycle();
                    decoded = BitmapSizing.applySizing(rotated, opts.sizing);
                } else {
                    decoded = BitmapSizing.applySizing(raw, opts.sizing);
                }
                break;
            default:
                decoded = super.decode(buffer, opts);
                // Sizing runs on whatever the parent returned.
                decoded = BitmapSizing.applySizing(decoded, opts.sizing);
                break;
        }
        return decoded;
    }
}
