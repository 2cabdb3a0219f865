// Stand-in for media3's DefaultBandwidthMeter (not served), under the name that the tree gives it:
// the state that a network-type change resets, the initial estimate for a network type and the
// report of a sample to its listeners.
package bandwidth;

import android.content.Context;

public abstract class BandwidthEstimator {
    public Context context;
    public Object clock;
    public boolean resetOnNetworkChange;
    public int networkType;
    public String countryCode;
    public long bitrateEstimate;
    public int streamCount;
    public long sampleStartTimeMs;
    public long sampleBytesTransferred;
    public long totalBytesTransferred;
    public long totalElapsedTimeMs;
    public SampleWindow percentile;

    public abstract long initialBitrateFor(int networkType);

    public abstract void report(int elapsedMs, long bytesTransferred, long bitrateEstimate);
}
