// Stand-in for media3's analytics collector (not served), under the name that the tree gives it:
// the current event time and the sending of an event to its listeners.
package analytics;

public abstract class EventCollector {
    public abstract long currentEventTime();

    public abstract void send(long eventTime, int eventFlag, Object event);
}
