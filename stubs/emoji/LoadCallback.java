// Stand-in for emoji2's metadata loader callback (not served), under the name that the tree gives
// it.
package emoji;

import text.MessageChannel;

public interface LoadCallback {
    void onLoaded(MessageChannel repository);

    void onFailed(Throwable error);
}
