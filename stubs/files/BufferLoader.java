// Stand-in for androidx.core's TypefaceCompatUtil.mmap (not served), under the name that the tree
// gives it: maps a content URI's file read-only, or gives null if it can't be read.
package files;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public final class BufferLoader {
    private BufferLoader() {}

    public static MappedByteBuffer mapFile(Context context, Uri uri) {
        try (ParcelFileDescriptor file = context.getContentResolver().openFileDescriptor(uri, "r")) {
            if (file == null) {
                return null;
            }
            try (FileInputStream in = new FileInputStream(file.getFileDescriptor())) {
                FileChannel channel = in.getChannel();
                return channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
            }
        } catch (IOException e) {
            return null;
        }
    }
}
