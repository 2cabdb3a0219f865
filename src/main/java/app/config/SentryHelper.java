package app.config;

import androidx.emoji2.text.FontRequestEmojiCompatConfig.FontProviderHelper;

/**
 * Declares no members of its own, so it behaves exactly as FontProviderHelper.
 */
public final class SentryHelper extends FontProviderHelper {}
