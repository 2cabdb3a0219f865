/*
 * A base handler that registers itself on its method channel when built and unregisters on
 * dispose; subclasses override onMethodCall to serve their calls.
 */
package com.zalnezo.webview.android.geckoview.types;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Serves one method channel: it handles the channel's calls until disposed. A method that a
 * subclass doesn't handle answers notImplemented.
 */
public class ChannelDelegateImpl implements MethodChannel.MethodCallHandler {
    private MethodChannel channel;

    public ChannelDelegateImpl(MethodChannel channel) {
        this.channel = channel;
        // Registering in the constructor means calls can reach this handler as soon as it is
        // built.
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        result.notImplemented();
    }

    public void dispose() {
        // The null check makes a second dispose do nothing, since the first clears the channel.
        if (channel != null) {
            channel.setMethodCallHandler(null);
            channel = null;
        }
    }
}
