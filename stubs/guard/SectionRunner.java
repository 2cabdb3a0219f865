// Stand-in for datatransport's SynchronizationGuard (not served), under the name that the tree gives
// it.
package guard;

public interface SectionRunner {
}
