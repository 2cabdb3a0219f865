/*
 * Wraps one untyped target field whose meaning depends on how the instance was made: the
 * no-argument constructor stores a main-thread Handler, the ILogger constructor stores a logger,
 * registerScreenshotPicker stores a picker launcher, and setActivity stores a weak activity
 * reference. Each method casts that field to the type it expects, so isEmulator needs the logger
 * form, launchScreenshotPicker needs the registered form, and setActivity needs a target that is
 * null or already a WeakReference.
 */
package io.sentry.android.core;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.view.s0_2;
import androidx.fragment.app.J_2;

import io.sentry.ILogger;
import io.sentry.SentryLevel;

import java.lang.ref.WeakReference;

import media.DefaultMediaType;
import media.DefaultPickerMode;
import media.ImageMediaType;
import mediapicker.PickRequest;
import mediapicker.PickerLauncher;
import net.zalnezo.browser.customtabs.CustomTabsChannelHandler;
import registry.ResultRegistryHost;

public final class P_2 {

    public static final P_2 b = new P_2(0);

    // Holds a main-thread Handler, an ILogger, a picker launcher or a weak activity reference, depending on use.
    public Object a;

    public P_2() {
        // Binding to the main looper makes work posted through this handler run on the UI thread.
        Looper mainLooper = Looper.getMainLooper();
        this.a = new Handler(mainLooper);
    }

    public P_2(ILogger logger) {
        // Null is rejected up front because isEmulator casts the target to ILogger to report
        // errors.
        io.sentry.util.Objects.requireNonNull(logger, "The ILogger object is required.");
        this.a = logger;
    }

    public static P_2 registerScreenshotPicker(
            Activity activity, ScreenshotPicker screenshotPicker) {

        // Activities without a result registry get null, so callers must check before launching.
        if (!(activity instanceof ResultRegistryHost)) {
            return null;
        }

        ResultRegistryHost activity2 = (ResultRegistryHost) activity;

        PickerLauncher activityResultRegistry = activity2.getActivityResultRegistry().register(
                "sentry_user_feedback_screenshot_picker",
                new J_2(1),
                new CustomTabsChannelHandler(screenshotPicker, 3));

        // Starts with no target, then stores the registered launcher so launchScreenshotPicker can
        // use it.
        P_2 picker = new P_2(0);

        picker.a = activityResultRegistry;

        return picker;
    }

    /**
     * Gives true if any marker matches, false if none does, and null when reading Build throws.
     * For example, a PRODUCT of "sdk_gphone_x86" contains "sdk", so the result is true. BRAND and
     * DEVICE count only when both start with "generic".
     */
    public Boolean isEmulator() {
        try {
            if ((!Build.BRAND.startsWith("generic") || !Build.DEVICE.startsWith("generic")) &&
                !Build.FINGERPRINT.startsWith("generic") &&
                !Build.FINGERPRINT.startsWith("unknown") &&
                !Build.HARDWARE.contains("goldfish") &&
                !Build.HARDWARE.contains("ranchu") &&
                !Build.MODEL.contains("google_sdk") &&
                !Build.MODEL.contains("Emulator") &&
                !Build.MODEL.contains("Android SDK built for x86") &&
                !Build.MANUFACTURER.contains("Genymotion") &&
                !Build.PRODUCT.contains("sdk_google") &&
                !Build.PRODUCT.contains("google_sdk") &&
                !Build.PRODUCT.contains("sdk") &&
                !Build.PRODUCT.contains("sdk_x86") &&
                !Build.PRODUCT.contains("vbox86p") &&
                !Build.PRODUCT.contains("emulator") &&
                !Build.PRODUCT.contains("simulator")) {
                return false;
            }
        } catch (Throwable e) {

            ((ILogger) a).log(
                    SentryLevel.ERROR,
                    "Error checking whether application is running in an emulator.",
                    e);

            return null;
        }

        return true;
    }

    public void launchScreenshotPicker() {
        // Only valid on an instance made by registerScreenshotPicker(), whose target is a launcher.
        PickerLauncher launcher = (PickerLauncher) this.a;

        // Stays Integer.MAX_VALUE unless SDK is 33 or higher, or 30 or higher with s0_2.D() at
        // least 2. On SDK 29, for example, the limit is MAX_VALUE.
        int maxImages = Integer.MAX_VALUE;

        int sdkInt = Build.VERSION.SDK_INT;

        if (sdkInt >= 33 || sdkInt >= 30 && s0_2.D() >= 2) {

            maxImages = MediaStore.getPickImagesMaxLimit();
        }

        PickRequest options = new PickRequest();

        options.mediaType = DefaultMediaType.INSTANCE;

        if (sdkInt >= 33 || sdkInt >= 30 && s0_2.D() >= 2) {
            MediaStore.getPickImagesMaxLimit();
        }

        // The request that is sent asks for images only, capped at maxImages.
        options.mediaType = ImageMediaType.INSTANCE;
        options.maxItems = maxImages;
        options.pickerMode = DefaultPickerMode.INSTANCE;

        launcher.launch(options);
    }

    public void setActivity(Activity activity) {

        // Compares by identity, so passing the same activity keeps the existing reference.
        if (this.a != null && ((WeakReference) this.a).get() == activity) {
            return;
        }

        this.a = new WeakReference(activity);
    }

    // Creates an instance with no target set.
    public P_2(int i) {}
}
