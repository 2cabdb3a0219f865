/*
 * Builds an IllegalStateException naming the list index and the element's text. It only returns
 * the exception, so callers must throw it.
 */
package common;

import java.util.List;

public final class UnhandledElements {
    private UnhandledElements() {}

    /** The failure for an element of a list that no type in the app can handle. */
    public static RuntimeException elementFailure(int index, List list) {
        return new IllegalStateException("unhandled element " + index + ": " + list.get(index));
    }
}
