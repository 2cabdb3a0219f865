/*
 * Bundles a task selector and three untyped values so that one Runnable class can carry several
 * unrelated deferred jobs to an executor or handler. A constructor stores the values, and run
 * casts them back to the types the selected branch expects. The kind and the argument order must
 * therefore match at construction, or run fails with a ClassCastException. The jobs are scheduling
 * a transport event, loading emoji font metadata, forwarding cookie, web-extension and credential
 * calls, refreshing a segment tracker, and releasing an audio track.
 */
package app.dispatch;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import com.google.android.datatransport.TransportScheduleCallback;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.backends.TransportBackend;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import loading.LoadAction;

import fonts.MainThreadCommand;

import androidx.emoji2.text.DefaultEmojiCompatConfig;
import androidx.emoji2.text.EmojiCompat.MetadataRepoLoaderCallback;
import androidx.emoji2.text.EmojiCompatInitializer.BackgroundDefaultLoader;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;
import androidx.emoji2.text.FontRequestEmojiCompatConfig.FontRequestMetadataLoader;

import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.os.Handler;

import playback.PlaybackHost;
import playback.PlaybackConfig;

import com.zalnezo.webview.android.geckoview.MyCookieManager;
import com.zalnezo.webview.android.geckoview.WebExtensionManager;
import com.zalnezo.webview.android.geckoview.WebExtensionWorkspace;
import com.zalnezo.webview.android.geckoview.credential_database.CredentialDatabaseHandler;

import player.PlayerCore;
import player.PlaybackHostApi;

import analytics.AnalyticsDispatcher;

import tracking.SegmentTracker;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Logger;

import audio.ResourceHolder;

import sink.TrackReleaseListener;
import sink.TrackReleaseNotifier;

import com.google.common.collect.ImmutableList;

import org.mozilla.gecko.media.BaseHlsPlayer;
import org.mozilla.gecko.media.GeckoHlsPlayer;
import org.mozilla.geckoview.GeckoResult;

import media.MediaSegment;

/**
 * Runs one of several deferred tasks, chosen by {@code kind}, on the
 * up to three values captured at construction.
 */
public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch that run executes and is fixed at construction.
     */
    public final int kind;
    /**
     * The meaning of target, payload and extra depends entirely on kind, and each branch casts
     * them to its own types.
     */
    public final Object target;
    public final Object payload;
    public final Object extra;

    // The callback is accepted but not kept.
    public DispatchRunnable(final DefaultScheduler scheduler, final TransportContext transportContext, final TransportScheduleCallback callback, final EventInternal event) {
        this.kind = 0;
        this.target = scheduler;
        this.payload = transportContext;
        this.extra = event;
    }

    /**
     * The general constructor stores a, b and c as target, payload and extra, in that order. A
     * kind outside 0 to 7 reaches the default branch of run.
     */
    public DispatchRunnable(final Object a, final Object b, final Object c, final int kind) {
        this.kind = kind;
        this.target = a;
        this.payload = b;
        this.extra = c;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                {
                    DefaultScheduler scheduler = (DefaultScheduler) this.target;
                    TransportContext transportContext = (TransportContext) this.payload;
                    String backendName = transportContext.backendName;
                    EventInternal event = (EventInternal) this.extra;
                    Objects.requireNonNull(scheduler);
                    Logger logger = DefaultScheduler.LOGGER;
                    try {
                        // An unknown backend name is only logged, and the event is not scheduled.
                        TransportBackend backend = scheduler.registry.get(backendName);
                        if (backend == null) {
                            String message = "Transport backend '" + backendName + "' is not registered";
                            logger.warning(message);
                            new IllegalArgumentException(message);
                        } else {
                            // The backend decorates the event first, and the guard receives the
                            // decorated event, not the original, wrapped in a SectionTask.
                            EventInternal decorated = backend.decorate(event);
                            SynchronizationGuard guard = scheduler.guard;
                            SectionTask task = new SectionTask(scheduler, transportContext, decorated, 0);
                            ((LoadAction) guard).execute(task);
                        }
                    } catch (Exception e) {
                        // Any exception from the lookup, the decoration or the guard is caught and
                        // logged here, so run does not propagate it.
                        logger.warning("Error scheduling event " + e.getMessage());
                    }
                    return;
                }
            case 1:
                {
                    BackgroundDefaultLoader loader = (BackgroundDefaultLoader) this.target;
                    MetadataRepoLoaderCallback callback = (MetadataRepoLoaderCallback) this.payload;
                    ThreadPoolExecutor executor = (ThreadPoolExecutor) this.extra;
                    try {
                        FontRequestEmojiCompatConfig config = DefaultEmojiCompatConfig.create(loader.context);
                        // A null config means no font provider was found. Throwing sends control
                        // to the catch below, which reports the failure through the callback.
                        if (config == null) {
                            throw new RuntimeException("EmojiCompat font provider not available on this device.");
                        }
                        FontRequestMetadataLoader handler = config.loader;
                        // The executor is stored on the metadata loader under its lock, so it is
                        // in place before load is called.
                        synchronized (handler.lock) {
                            handler.executor = executor;
                        }
                        config.loader.load(new MainThreadCommand(callback, executor));
                    } catch (Throwable t) {
                        // Any failure, including a missing provider, reaches the callback, and the
                        // executor is shut down because this branch starts no load after a
                        // failure.
                        callback.onFailed(t);
                        executor.shutdown();
                    }
                    return;
                }
            // Cases 2 to 5 only cast the three values and pass them to a single call.
            case 2:
                ((MyCookieManager) this.target).onRequestTimeout((String) this.payload, (MethodCall) this.extra);
                return;
            case 3:
                ((WebExtensionManager) this.target).installFromFileAsync((String) this.payload,
                        (WebExtensionWorkspace.NullableResult) this.extra);
                return;
            case 4:
                WebExtensionManager.encodeIcon((WebExtensionWorkspace.WebExtensionInfo.Builder) this.target, (Bitmap) this.payload,
                        (GeckoResult) this.extra);
                return;
            case 5:
                CredentialDatabaseHandler.deliverError((CredentialDatabaseHandler) this.target, (MethodChannel.Result) this.payload, (MethodCall) this.extra);
                return;
            case 6:
                {
                    PlayerCore session = (PlayerCore) this.target;
                    ImmutableList.Builder source = (ImmutableList.Builder) this.payload;
                    MediaSegment reading = (MediaSegment) this.extra;
                    AnalyticsDispatcher collector = session.analytics;
                    // The builder is built once here, and the tracker keeps an immutable copy of
                    // the resulting list as its queue.
                    ImmutableList list = source.build();
                    SegmentTracker tracker = collector.tracker;
                    PlaybackHost host = collector.host;
                    Objects.requireNonNull(host);
                    tracker.queue = ImmutableList.copyOf(list);
                    // On an empty list, first and reading keep their earlier values. The reading
                    // must be non-null only when the list has items.
                    if (!list.isEmpty()) {
                        tracker.first = (MediaSegment) list.get(0);
                        Objects.requireNonNull(reading);
                        tracker.reading = reading;
                    }
                    // current is computed only while it is unset, from the host, the new queue,
                    // first and config. A value that is already set is kept even though the queue
                    // changed.
                    if ((MediaSegment) tracker.current == null) {
                        tracker.current = SegmentTracker.findCurrent(host, (ImmutableList) tracker.queue, (MediaSegment) tracker.first, (PlaybackConfig) tracker.config);
                    }
                    // On every path through this branch, the tracker is updated with the host's
                    // current state as the final step.
                    tracker.update(((PlaybackHostApi) host).getCurrentState());
                    return;
                }
            case 7:
                {
                    AudioTrack track = (AudioTrack) this.target;
                    Handler handler = (Handler) this.payload;
                    TrackReleaseListener listener = (TrackReleaseListener) this.extra;
                    try {
                        // The track is flushed before it is released. Because of the finally
                        // block, the listener notice and the counter decrement still happen if
                        // either call throws.
                        track.flush();
                        track.release();
                    } finally {
                        // The notifier is posted only while the handler's looper thread is alive.
                        // Otherwise the listener is not told about the release.
                        if (handler.getLooper().getThread().isAlive()) {
                            handler.post(new TrackReleaseNotifier(listener, 3));
                        }
                        // The shared release executor is shut down once the last pending release is done.
                        synchronized (ResourceHolder.releaseLock) {
                            // With two releases pending, the first to finish leaves the count at 1
                            // and keeps the executor. The second brings it to 0, shuts the
                            // executor down and clears the field.
                            if (--ResourceHolder.pendingReleaseCount == 0) {
                                ExecutorService executor = ResourceHolder.releaseExecutor;
                                executor.shutdown();
                                ResourceHolder.releaseExecutor = null;
                            }
                        }
                    }
                    return;
                }
            // Any kind not matched above, including negative values or values above 7, runs this
            // branch.
            default:
                GeckoHlsPlayer.c((GeckoHlsPlayer) this.target, (BaseHlsPlayer.ResourceCallbacks) this.payload, (String) this.extra);
                return;
        }
    }
}
