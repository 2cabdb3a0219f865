// Stand-in for datatransport's TransportContext (not served), under the name that the tree gives
// it: the name of the backend that sends the event. It is not an exception.
package events;

public class PayException {
    public String backendName;
}
