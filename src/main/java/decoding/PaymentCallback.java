package decoding;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;

import app.image.SizeHeaderListener;

import bridge.PayRequest;

import decodeconfig.DecodeOptions;

import java.io.IOException;
import java.nio.ByteBuffer;

/** Decodes an image with the platform decoder, reporting its header size for the attached request. */
public class PaymentCallback {
    public final Object target;
    public final int kind;

    public PaymentCallback(PayRequest request, int kind) {
        this.target = request;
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
