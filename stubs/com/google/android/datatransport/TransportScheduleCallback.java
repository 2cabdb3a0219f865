// Stand-in for datatransport's TransportScheduleCallback (not served).
package com.google.android.datatransport;

public interface TransportScheduleCallback {
}
