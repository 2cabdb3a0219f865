// Stand-in for media3's bandwidth meter network-type listener (not served), under the name that the
// tree gives it: the meter that it updates.
package bandwidth;

public final class MeterListener {
    public BandwidthEstimator meter;
}
