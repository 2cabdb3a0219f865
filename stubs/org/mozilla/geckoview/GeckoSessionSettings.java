// Stand-in for GeckoView (not served): a session's settings, fixed when the session is made.
package org.mozilla.geckoview;

public final class GeckoSessionSettings {
    private final boolean usePrivateMode;
    private final boolean useTrackingProtection;
    private final boolean allowJavascript;
    private final String contextId;

    private GeckoSessionSettings(Builder builder) {
        usePrivateMode = builder.usePrivateMode;
        useTrackingProtection = builder.useTrackingProtection;
        allowJavascript = builder.allowJavascript;
        contextId = builder.contextId;
    }

    /**
     * Only private mode can be read back here; GeckoView also has getters for tracking protection,
     * JavaScript and the context id.
     */
    public boolean getUsePrivateMode() {
        return usePrivateMode;
    }

    public static final class Builder {
        private boolean usePrivateMode;
        private boolean useTrackingProtection;
        private boolean allowJavascript = true;
        private String contextId;

        public Builder usePrivateMode(boolean flag) {
            usePrivateMode = flag;
            return this;
        }

        public Builder useTrackingProtection(boolean flag) {
            useTrackingProtection = flag;
            return this;
        }

        public Builder allowJavascript(boolean flag) {
            allowJavascript = flag;
            return this;
        }

        public Builder contextId(String value) {
            contextId = value;
            return this;
        }

        public GeckoSessionSettings build() {
            return new GeckoSessionSettings(this);
        }
    }
}
