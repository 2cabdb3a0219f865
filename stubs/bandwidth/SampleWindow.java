// Stand-in for media3's sliding percentile (not served), under the name that the tree gives it:
// its samples and the fields that a reset clears.
package bandwidth;

import java.util.ArrayList;

public final class SampleWindow {
    public final ArrayList samples = new ArrayList();
    public int currentSortOrder;
    public int nextSampleIndex;
    public int totalWeight;
}
