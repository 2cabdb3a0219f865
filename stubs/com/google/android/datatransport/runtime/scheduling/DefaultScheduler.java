// Stand-in for datatransport's DefaultScheduler (not served): its logger, its backends by name and the
// guard that runs its critical sections.
package com.google.android.datatransport.runtime.scheduling;

import com.google.android.datatransport.runtime.backends.TransportBackend;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class DefaultScheduler {
    public static final Logger LOGGER = Logger.getLogger(DefaultScheduler.class.getName());

    public final Map<String, TransportBackend> registry = new HashMap<>();
    public SynchronizationGuard guard;
}
