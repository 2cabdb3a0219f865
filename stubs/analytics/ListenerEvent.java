// Stand-in for a media3 listener event (not served): the event's kind.
package analytics;

public final class ListenerEvent {
    public final int kind;

    public ListenerEvent(int kind) {
        this.kind = kind;
    }
}
