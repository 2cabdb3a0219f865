// Stand-in for datatransport's TransportScheduleCallback (not served), under the name that the tree
// gives it.
package callbacks;

public interface ScheduleCallback {
}
