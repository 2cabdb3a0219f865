// Stand-in for emoji2's FontRequestEmojiCompatConfig (not served), under the name that the tree
// gives it: its metadata loader.
package fonts;

import loaders.ChangedReplyHandler;

public class FontProviderHolder {
    public ChangedReplyHandler loader;
}
