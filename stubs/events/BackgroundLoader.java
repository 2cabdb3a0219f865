// Stand-in for emoji2's default config background loader (not served), under the name that the tree
// gives it: its context.
package events;

import android.content.Context;

public class BackgroundLoader {
    public Context context;
}
