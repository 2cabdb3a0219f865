package app.config;

import io.sentry.util.g_2;

/**
 * Declares no members of its own, so it behaves exactly as g_2.
 */
public final class SentryHelper extends g_2 {}
