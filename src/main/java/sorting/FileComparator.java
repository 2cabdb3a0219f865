/*
 * compare passes second before first to Long.compare, so a file with lastModified 5000 sorts
 * before one with 3000, and equal times compare as 0.
 */
package sorting;

import java.io.File;
import java.util.Comparator;

/** Orders files newest first by modification time, so dropping the first 100 keeps the newest. */
public final class FileComparator implements Comparator<File> {
    public final int kind;

    public FileComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(File first, File second) {
        return Long.compare(second.lastModified(), first.lastModified());
    }
}
