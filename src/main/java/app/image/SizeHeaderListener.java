package app.image;

import bridge.ImageGeneratorHandle;

import io.flutter.embedding.engine.FlutterJNI;

import decoding.PlatformImageDecoder;

/**
 * Turns the decoded header size into a call on the engine for the image generator attached to
 * the decoder.
 */
public final class SizeHeaderListener implements android.graphics.ImageDecoder.OnHeaderDecodedListener {
    public final PlatformImageDecoder decoder;

    public SizeHeaderListener(PlatformImageDecoder decoder) {
        this.decoder = decoder;
    }

    @Override
    public final void onHeaderDecoded(android.graphics.ImageDecoder imageDecoder, android.graphics.ImageDecoder.ImageInfo imageInfo, android.graphics.ImageDecoder.Source source) {
        // Pixels are converted into sRGB whatever colour space the source declares.
        imageDecoder.setTargetColorSpace(android.graphics.ColorSpace.get(android.graphics.ColorSpace.Named.SRGB));
        // A software allocation gives a bitmap whose pixels the CPU can read, not a hardware one.
        imageDecoder.setAllocator(android.graphics.ImageDecoder.ALLOCATOR_SOFTWARE);
        ImageGeneratorHandle generator = (ImageGeneratorHandle) this.decoder.target;
        // With no image generator attached, the size is not reported, but decoding still goes on.
        if (generator != null) {
            android.util.Size size = imageInfo.getSize();
            int width = size.getWidth();
            int height = size.getHeight();
            // Hand the header size to the engine before the pixels are decoded.
            FlutterJNI.nativeImageHeaderCallback(generator.nativeHandle, width, height);
        }
    }
}
