// Stand-in for emoji2's MetadataListReader (not served), under the name that the tree gives it. The
// emoji metadata in a font is a FlatBuffers table that is not rebuilt here, so reading fails.
package emoji;

import java.io.IOException;
import java.nio.MappedByteBuffer;

public final class MetadataReader {
    private MetadataReader() {}

    public static Object read(MappedByteBuffer buffer) throws IOException {
        throw new IOException("Emoji metadata is not read by this stand-in.");
    }
}
