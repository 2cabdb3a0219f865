// Stand-in for emoji2's MetadataListReader (not served). The emoji metadata in a font is a
// FlatBuffers table that is not rebuilt here, so reading fails.
package androidx.emoji2.text;

import java.io.IOException;
import java.nio.MappedByteBuffer;

public final class MetadataListReader {
    private MetadataListReader() {}

    public static Object read(MappedByteBuffer buffer) throws IOException {
        throw new IOException("Emoji metadata is not read by this stand-in.");
    }
}
