// Stand-in for a media3 listener event (not served), under the name that the tree gives it: the
// event's kind.
package io.sentry.android.core;

public final class N_2 {
    public final int kind;

    public N_2(int kind) {
        this.kind = kind;
    }
}
