// Stand-in for datatransport's TransportContext (not served): the name of the backend that sends the
// event.
package com.google.android.datatransport.runtime;

public class TransportContext {
    public String backendName;
}
