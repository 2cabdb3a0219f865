// Stand-in for datatransport's SynchronizationGuard (not served).
package com.google.android.datatransport.runtime.synchronization;

/**
 * Empty in this stub; the real interface declares runCriticalSection.
 */
public interface SynchronizationGuard {
}
