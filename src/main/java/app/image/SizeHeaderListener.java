package app.image;

import bridge.PayRequest;

import io.flutter.embedding.engine.FlutterJNI;

import decoding.PaymentCallback;

/**
 * Turns the decoded header size into a call on the engine for the request attached to the
 * callback.
 */
public final class SizeHeaderListener implements android.graphics.ImageDecoder.OnHeaderDecodedListener {
    public final PaymentCallback codec;

    public SizeHeaderListener(PaymentCallback paymentCallback) {
        this.codec = paymentCallback;
    }

    @Override
    public final void onHeaderDecoded(android.graphics.ImageDecoder imageDecoder, android.graphics.ImageDecoder.ImageInfo imageInfo, android.graphics.ImageDecoder.Source source) {
        // Pixels are converted into sRGB whatever colour space the source declares.
        imageDecoder.setTargetColorSpace(android.graphics.ColorSpace.get(android.graphics.ColorSpace.Named.SRGB));
        // Allocator 1 is ImageDecoder.ALLOCATOR_SOFTWARE, giving a bitmap whose pixels the CPU can
        // read, not a hardware one.
        imageDecoder.setAllocator(1);
        PayRequest request = (PayRequest) this.codec.target;
        // With no request attached, the size is not reported, but decoding still goes on.
        if (request != null) {
            android.util.Size size = imageInfo.getSize();
            int width = size.getWidth();
            int height = size.getHeight();
            // Hand the header size to the engine before the pixels are decoded.
            FlutterJNI.nativeImageHeaderCallback(request.nativeHandle, width, height);
        }
    }
}
