/*
 * A mutable options holder in which rotation starts at 0 and sizing starts at null.
 */
package decodeconfig;

import android.util.Size;

/** How a decoded image is turned: clockwise degrees, and the size it is scaled to (null keeps its own). */
public final class DecodeOptions {
    public int rotation;
    public Size sizing;
}
