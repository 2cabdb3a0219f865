/*
 * Decides GeckoView permission requests for one web view by combining page-level content prompts,
 * Android runtime permissions and answers from the Flutter side. Geolocation runs in two phases.
 * An Android location request that arrives before the content prompt is granted at once, and its
 * permission list is parked in pendingGeolocationAndroidPermissions. The real runtime request is
 * made only after the page-level prompt is allowed. Camera and microphone go through
 * onMediaPermissionRequest, which asks Flutter and then requests CAMERA or RECORD_AUDIO itself. At
 * most one Android runtime request is outstanding per delegate, and its callback and request code
 * stay in fields until onRequestPermissionsResult or dispose settles them.
 */
package com.zalnezo.webview.android.geckoview.webview.zalnezo_webview;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.zalnezo.webview.android.geckoview.ZalnezoWebViewFlutterPlugin;
import com.zalnezo.webview.android.geckoview.types.Disposable;
import com.zalnezo.webview.android.geckoview.types.GeolocationPermissionShowPromptResponse;
import com.zalnezo.webview.android.geckoview.types.PermissionResponse;
import com.zalnezo.webview.android.geckoview.webview.WebViewChannelDelegate;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry;

import java.util.concurrent.atomic.AtomicInteger;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate;

/**
 * Centralizes GeckoView permission requests for an ZalnezoWebView.
 *
 * A pending Android permission callback is rejected when the delegate is disposed.
 */
public class ZalnezoWebViewPermissionDelegate
        implements GeckoSession.PermissionDelegate, PluginRegistry.RequestPermissionsResultListener, Disposable {

    /**
     * Resource names sent to Flutter in onMediaPermissionRequest and matched against the resources
     * Flutter grants back.
     */
    private static final String VIDEO_CAPTURE = "android.webkit.resource.VIDEO_CAPTURE";
    private static final String AUDIO_CAPTURE = "android.webkit.resource.AUDIO_CAPTURE";
    /**
     * Static, so request codes stay distinct across all delegates in the process; each Android
     * request takes the next value starting at 43100, which lets onRequestPermissionsResult ignore
     * results for other requests.
     */
    private static final AtomicInteger NEXT_REQUEST_CODE = new AtomicInteger(43100);

    private ZalnezoWebViewFlutterPlugin plugin;
    private ZalnezoWebView webView;
    /**
     * Callback of the single in-flight Android runtime request; non-null means a request is
     * outstanding, and any further requestAndroidPermissions call is rejected.
     */
    private Callback androidPermissionCallback;
    /**
     * -1 when no request is outstanding, otherwise the code passed to requestPermissions.
     */
    private int androidPermissionRequestCode = -1;
    // Android location permissions deferred until the page-level geolocation prompt is resolved.
    private String[] pendingGeolocationAndroidPermissions;
    /**
     * Set when a geolocation content prompt was allowed with no parked Android permissions. The
     * next Android location request then makes a real runtime request instead of being deferred,
     * and a second content allow while this is still set is denied.
     */
    private boolean geolocationContentAllowed;

    public ZalnezoWebViewPermissionDelegate(ZalnezoWebViewFlutterPlugin plugin, ZalnezoWebView webView) {
        this.plugin = plugin;
        this.webView = webView;
    }

    /**
     * Static entry points that the anonymous callbacks below use to reach a given delegate's
     * private completion and request methods.
     */
    public static void forwardGeolocationPermission(
            ZalnezoWebViewPermissionDelegate delegate,
            GeckoResult<Integer> result,
            boolean allow) {
        delegate.completeGeolocationPermission(result, allow);
    }

    public static void forwardAndroidPermissionsRequest(
            ZalnezoWebViewPermissionDelegate delegate,
            String[] permissions,
            Callback callback) {
        delegate.requestAndroidPermissions(permissions, callback);
    }

    /**
     * Detaches this listener and forgets the outstanding request; it runs before a callback is
     * invoked, so that callback can start a new request without being rejected as a duplicate.
     */
    private void clearAndroidPermissionRequest() {
        if (plugin != null && plugin.activityPluginBinding != null) {
            // Unregister from the activity binding's permission-result listeners.
            plugin.activityPluginBinding.removeRequestPermissionsResultListener(this);
        }

        androidPermissionCallback = null;
        androidPermissionRequestCode = -1;
    }

    /**
     * Settles a geolocation content prompt. A denial, or an already held COARSE or FINE
     * permission, finishes at once and resets the geolocation state. Otherwise, if Android
     * permissions are parked, the result waits on a runtime request; if none are parked, the page
     * is allowed and geolocationContentAllowed records that the Android request is still to come.
     */
    private void completeGeolocationPermission(GeckoResult<Integer> result, boolean allowed) {
        if (!allowed) {
            pendingGeolocationAndroidPermissions = null;
            geolocationContentAllowed = false;
            result.complete(PermissionDelegate.ContentPermission.VALUE_DENY);
            return;
        }

        if (hasGeolocationAndroidPermission()) {
            pendingGeolocationAndroidPermissions = null;
            geolocationContentAllowed = false;
            result.complete(PermissionDelegate.ContentPermission.VALUE_ALLOW);
            return;
        }

        // The parked permissions are consumed here whatever happens next, so a later Android
        // location request is no longer rejected as pending.
        final String[] androidPermissions = pendingGeolocationAndroidPermissions;
        pendingGeolocationAndroidPermissions = null;
        if (androidPermissions == null) {
            if (geolocationContentAllowed) {
                result.complete(PermissionDelegate.ContentPermission.VALUE_DENY);
                return;
            }

            geolocationContentAllowed = true;
            result.complete(PermissionDelegate.ContentPermission.VALUE_ALLOW);
            return;
        }

        requestAndroidPermissions(
                androidPermissions,
                new Callback() {
                    @Override
                    public void grant() {
                        result.complete(PermissionDelegate.ContentPermission.VALUE_ALLOW);
                    }

                    @Override
                    public void reject() {
                        result.complete(PermissionDelegate.ContentPermission.VALUE_DENY);
                    }
                });
    }

    /**
     * True when either coarse or fine location is held; with no activity, the permission counts as
     * not held.
     */
    private boolean hasGeolocationAndroidPermission() {
        Activity activity = plugin == null ? null : plugin.activity;
        return activity != null
                && (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        || activity.checkSelfPermission(
                                Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Rejects when there is no activity or binding (including after dispose) or while another
     * request is outstanding. Permissions already held are filtered out, and if none remain the
     * callback is granted synchronously. Example: for [CAMERA, RECORD_AUDIO] with CAMERA already
     * held, only RECORD_AUDIO is requested.
     */
    private void requestAndroidPermissions(String[] permissions, Callback callback) {
        Activity activity = plugin == null ? null : plugin.activity;
        ActivityPluginBinding activityBinding = plugin == null ? null : plugin.activityPluginBinding;

        if (activity == null || activityBinding == null || androidPermissionCallback != null) {
            callback.reject();
            return;
        }

        java.util.ArrayList<String> permissionsToRequest = new java.util.ArrayList<>();
        for (final String permission : permissions) {
            if (activity.checkSelfPermission(permission)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }

        if (permissionsToRequest.isEmpty()) {
            callback.grant();
            return;
        }

        androidPermissionCallback = callback;
        // getAndIncrement hands out 43100, 43101 and so on, giving each request its own code.
        androidPermissionRequestCode = NEXT_REQUEST_CODE.getAndIncrement();
        // Register for the permission result with the activity binding.
        activityBinding.addRequestPermissionsResultListener(this);
        activity.requestPermissions(
                permissionsToRequest.toArray(new String[0]),
                androidPermissionRequestCode);
    }

    /**
     * Wraps completeGeolocationPermission for paths that already have their answer; the returned
     * result may still complete later if an Android request is started.
     */
    private GeckoResult<Integer> resolveGeolocationPermission(boolean allowed) {
        GeckoResult<Integer> result = new GeckoResult<>();
        completeGeolocationPermission(result, allowed);
        return result;
    }

    /**
     * Rejects any outstanding Android request before clearing, so its waiter gets an answer; with
     * plugin set to null, later requestAndroidPermissions calls reject immediately.
     */
    @Override
    public void dispose() {
        if (androidPermissionCallback != null) {
            androidPermissionCallback.reject();
        }
        clearAndroidPermissionRequest();
        pendingGeolocationAndroidPermissions = null;
        geolocationContentAllowed = false;
        plugin = null;
        webView = null;
    }

    @Override
    public void onAndroidPermissionsRequest(
            GeckoSession session,
            String[] permissions,
            Callback callback) {
        // includesCamera also covers RECORD_AUDIO.
        boolean includesCamera = false;
        boolean includesLocation = false;
        for (final String permission : permissions) {
            if (Manifest.permission.CAMERA.equals(permission)
                    || Manifest.permission.RECORD_AUDIO.equals(permission)) {
                includesCamera = true;
            }
            if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)
                    || Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                includesLocation = true;
            }
        }

        // A request that mixes camera and location fits neither path and is rejected.
        if (includesCamera && includesLocation) {
            callback.reject();
            return;
        }

        // Granted here without a runtime request, because onMediaPermissionRequest requests CAMERA
        // and RECORD_AUDIO itself after Flutter approves.
        if (includesCamera) {
            callback.grant();
            return;
        }

        if (includesLocation) {
            // A parked geolocation request whose content prompt is still unresolved blocks a
            // second one.
            if (pendingGeolocationAndroidPermissions != null) {
                callback.reject();
                return;
            }

            if (geolocationContentAllowed) {
                geolocationContentAllowed = false;
                requestAndroidPermissions(permissions, callback);
                return;
            }

            // Deferral: success is reported to GeckoView now, and a copy of the list is parked
            // until completeGeolocationPermission decides whether to request it.
            pendingGeolocationAndroidPermissions = permissions.clone();
            callback.grant();
            return;
        }

        // Any other Android permission is requested directly.
        requestAndroidPermissions(permissions, callback);
    }

    @Override
    public GeckoResult<Integer> onContentPermissionRequest(
            GeckoSession session,
            ContentPermission perm) {
        ZalnezoWebView currentWebView = webView;

        switch (perm.permission) {
            // Autoplay is denied when the view is gone or mediaPlaybackRequiresUserGesture is
            // TRUE; a null or false setting allows it.
            case PermissionDelegate.PERMISSION_AUTOPLAY_AUDIBLE:
            case PermissionDelegate.PERMISSION_AUTOPLAY_INAUDIBLE:
                return GeckoResult.fromValue(
                        currentWebView == null
                                        || Boolean.TRUE.equals(
                                                currentWebView.customSettings.mediaPlaybackRequiresUserGesture)
                                ? ContentPermission.VALUE_DENY
                                : ContentPermission.VALUE_ALLOW);
            case PermissionDelegate.PERMISSION_GEOLOCATION:
                // Geolocation is denied unless geolocationEnabled is exactly TRUE; resolving also
                // drops any parked Android permissions.
                if (currentWebView == null
                        || !Boolean.TRUE.equals(currentWebView.customSettings.geolocationEnabled)) {
                    return resolveGeolocationPermission(false);
                }
                break;
        }

        // Other permission types keep a stored ALLOW or DENY and turn any other value into DENY.
        if (perm.permission != PermissionDelegate.PERMISSION_GEOLOCATION) {
            if (perm.value == ContentPermission.VALUE_ALLOW
                    || perm.value == ContentPermission.VALUE_DENY) {
                return GeckoResult.fromValue(perm.value);
            }

            return GeckoResult.fromValue(ContentPermission.VALUE_DENY);
        }

        // A stored ALLOW skips the Flutter prompt but still goes through the Android permission
        // step.
        if (perm.value == ContentPermission.VALUE_ALLOW) {
            return resolveGeolocationPermission(true);
        }

        if (perm.value == ContentPermission.VALUE_DENY
                || currentWebView == null
                || currentWebView.channelDelegate == null) {
            return resolveGeolocationPermission(false);
        }

        // Stays pending until Flutter answers; the default behaviour or a channel error counts as
        // a denial.
        GeckoResult<Integer> result = new GeckoResult<>();
        currentWebView.channelDelegate.onGeolocationPermissionsShowPrompt(
                perm.uri,
                new WebViewChannelDelegate.GeolocationPermissionsShowPromptCallback() {
                    @Override
                    public boolean nonNullSuccess(GeolocationPermissionShowPromptResponse response) {
                        forwardGeolocationPermission(ZalnezoWebViewPermissionDelegate.this, result, response.isAllow());
                        return false;
                    }

                    @Override
                    public void defaultBehaviour(GeolocationPermissionShowPromptResponse response) {
                        forwardGeolocationPermission(ZalnezoWebViewPermissionDelegate.this, result, false);
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        defaultBehaviour(null);
                    }
                });
        return result;
    }

    @Override
    public void onMediaPermissionRequest(
            GeckoSession session,
            String uri,
            MediaSource[] video,
            MediaSource[] audio,
            MediaCallback callback) {
        ZalnezoWebView currentWebView = webView;
        if (currentWebView == null || currentWebView.channelDelegate == null) {
            callback.reject();
            return;
        }

        // Only non-empty source arrays add their resource, so a video-only request sends just
        // VIDEO_CAPTURE.
        java.util.ArrayList<String> permissionTypes = new java.util.ArrayList<>();
        if (video != null && video.length > 0) {
            permissionTypes.add(VIDEO_CAPTURE);
        }
        if (audio != null && audio.length > 0) {
            permissionTypes.add(AUDIO_CAPTURE);
        }

        currentWebView.channelDelegate.onPermissionRequest(
                uri,
                permissionTypes,
                null,
                new WebViewChannelDelegate.PermissionRequestCallback() {
                    @Override
                    public boolean nonNullSuccess(PermissionResponse response) {
                        Integer action = response.getAction();
                        // Only action value 1 continues; a null or any other action rejects.
                        if (action == null
                                || action.intValue() != 1) {
                            callback.reject();
                            return false;
                        }

                        // Only the first offered source of each kind is used, and only if Flutter
                        // returned its resource name. Example: with video granted and audio not,
                        // only CAMERA is requested and the grant is grant(video[0], null).
                        java.util.List<String> grantedResources = response.getResources();
                        MediaSource selectedVideo =
                                grantedResources.contains(VIDEO_CAPTURE)
                                        && video != null
                                        && video.length > 0
                                        ? video[0]
                                        : null;
                        final MediaSource selectedAudio =
                                grantedResources.contains(AUDIO_CAPTURE)
                                        && audio != null
                                        && audio.length > 0
                                        ? audio[0]
                                        : null;
                        if (selectedVideo == null && selectedAudio == null) {
                            callback.reject();
                            return false;
                        }

                        java.util.ArrayList<String> androidPermissions = new java.util.ArrayList<>();
                        if (selectedVideo != null) {
                            androidPermissions.add(Manifest.permission.CAMERA);
                        }
                        if (selectedAudio != null) {
                            androidPermissions.add(Manifest.permission.RECORD_AUDIO);
                        }

                        forwardAndroidPermissionsRequest(
                                ZalnezoWebViewPermissionDelegate.this,
                                androidPermissions.toArray(new String[0]),
                                new Callback() {
                                    @Override
                                    public void grant() {
                                        callback.grant(selectedVideo, selectedAudio);
                                    }

                                    @Override
                                    public void reject() {
                                        callback.reject();
                                    }
                                });
                        return false;
                    }

                    @Override
                    public void defaultBehaviour(PermissionResponse response) {
                        callback.reject();
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        defaultBehaviour(null);
                    }
                });
    }

    @Override
    public boolean onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Results for other request codes, or arriving after the request was cleared, are ignored,
        // and false is returned so other listeners can handle them.
        if (requestCode != androidPermissionRequestCode || androidPermissionCallback == null) {
            return false;
        }

        // Granted only when at least one result came back and every result is PERMISSION_GRANTED;
        // an empty array counts as a denial.
        boolean granted = grantResults.length > 0;
        for (final int grantResult : grantResults) {
            granted = granted && grantResult == PackageManager.PERMISSION_GRANTED;
        }

        // Cleared before calling back so the callback can start another request.
        final Callback callback = androidPermissionCallback;
        clearAndroidPermissionRequest();

        if (granted) {
            callback.grant();
        } else {
            callback.reject();
        }
        return true;
    }
}
