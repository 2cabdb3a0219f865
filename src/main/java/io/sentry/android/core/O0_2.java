package io.sentry.android.core;

/** The asset descriptor (an AssetFileDescriptor) that obderix.cache.AssetReader reads. */
public final class O0_2 {
    public Object c;
}
