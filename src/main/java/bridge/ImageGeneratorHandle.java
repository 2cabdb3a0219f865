/*
 * Holds one mutable long that code sets and reads directly.
 */
package bridge;

/** The engine's handle of the image generator that a decode reports its header size to. */
public final class ImageGeneratorHandle {
    public long nativeHandle;
}
