// Stand-in for datatransport's EventInternal (not served).
package com.google.android.datatransport.runtime;

public class EventInternal {
}
