// Stand-in for datatransport's TransportBackend (not served), under the name that the tree gives it
// where it decorates an event before it is stored.
package decorators;

import events.EventContext;

public interface EventDecorator {
    EventContext decorate(EventContext event);
}
