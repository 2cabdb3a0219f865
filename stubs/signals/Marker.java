// Stand-in for an unidentified library's constructor tag (not served), under the name that the
// tree gives it.
package signals;

public final class Marker {
    private Marker() {}
}
