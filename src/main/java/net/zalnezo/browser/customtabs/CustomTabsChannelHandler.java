/*
 * Answers Dart calls on the custom tabs channel from the CustomTabActivity held in target. Menu
 * items are Bundles taken from the activity. parseHttpUri and sendMenuItem both re-parse the tab
 * URL from the activity's intent on each call, and every branch answers result exactly once.
 */
package net.zalnezo.browser.customtabs;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Merged handler class; kind 19 serves the net.zalnezo.browser/custom_tabs channel from what
 * CustomTabActivity prepares: its menu items, its http(s) URL, sending a menu item's
 * PendingIntent with that URL, and closing the tab. Kind 3 (io.sentry.android.core.P_2's
 * screenshot-picker callback) only holds its picker.
 */
public final class CustomTabsChannelHandler implements MethodChannel.MethodCallHandler {
    /**
     * Standard Custom Tabs Bundle keys for a menu item's title and its PendingIntent.
     */
    private static final String KEY_TITLE = "android.support.customtabs.customaction.MENU_ITEM_TITLE";
    private static final String KEY_PENDING_INTENT = "android.support.customtabs.customaction.PENDING_INTENT";
    private final Object target;
    private final int kind;

    public CustomTabsChannelHandler(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // The cast runs before the switch, so even an unknown method throws ClassCastException if
        // target is not a CustomTabActivity.
        CustomTabActivity activity = (CustomTabActivity) target;
        switch (call.method) {
            case "getMenuItems": {
                List<String> titles = new ArrayList<>();
                for (Object item : activity.getMenuItems()) {
                    // A Bundle without a title adds null, so titles stays index-aligned with
                    // getMenuItems, which is what sendMenuItem's index refers to.
                    titles.add(((Bundle) item).getString(KEY_TITLE));
                }
                result.success(titles);
                break;
            }
            case "parseHttpUri":
                try {
                    result.success(CustomTabActivity.parseHttpUri(activity.getIntent().getDataString()).toString());
                } catch (IllegalArgumentException e) {
                    result.error("invalid_url", e.getMessage(), null);
                }
                break;
            case "sendMenuItem":
                try {
                    // A missing index fails when it is unboxed for get, and an out-of-range index
                    // throws IndexOutOfBoundsException. Both are RuntimeExceptions and are
                    // answered as menu_item_failed.
                    Integer index = call.argument("index");
                    Bundle item = (Bundle) activity.getMenuItems().get(index);
                    PendingIntent pendingIntent = item.getParcelable(KEY_PENDING_INTENT);
                    String url = CustomTabActivity.parseHttpUri(activity.getIntent().getDataString()).toString();
                    // The menu item's PendingIntent is sent with a fill-in Intent whose data is
                    // the tab URL. If the intent was canceled, the CanceledException is caught
                    // below.
                    pendingIntent.send(activity, 0, new Intent().setData(android.net.Uri.parse(url)));
                    result.success(null);
                } catch (RuntimeException | PendingIntent.CanceledException e) {
                    result.error("menu_item_failed", e.getMessage(), null);
                }
                break;
            case "finish":
                // finish only requests that the activity close, so the success reply goes out
                // without waiting for it.
                activity.finish();
                result.success(null);
                break;
            default:
                result.notImplemented();
        }
    }
}
