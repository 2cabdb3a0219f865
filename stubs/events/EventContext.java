// Stand-in for datatransport's EventInternal (not served), under the name that the tree gives it.
package events;

public class EventContext {
}
