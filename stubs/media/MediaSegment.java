// Stand-in for media3's MediaPeriodId (not served), under the name that the tree gives it.
package media;

public class MediaSegment {
}
