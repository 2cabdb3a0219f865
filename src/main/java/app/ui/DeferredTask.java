/*
 * A single Runnable that holds an integer kind and a target object. run switches on kind to
 * perform one small deferred action on that target, such as detaching a view, loading emoji font
 * metadata, updating bandwidth state or stopping a profiler. The constructors only store the pair;
 * two of them fix the kind at 12 or 16 and ignore their extra argument. Every case casts target to
 * the type it needs, so a kind paired with a target of another type fails when run. The longer
 * cases are split into private helpers called from the switch.
 */
package app.ui;

import activity.PendingAction;
import activity.ReportTask;

import analytics.EventCollector;
import analytics.ListenerEvent;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.SystemClock;
import android.os.Trace;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.FrameMetricsAggregator;
import androidx.core.provider.FontsContractCompat.FontInfo;
import androidx.core.view.insets.SystemBarStateMonitor;
import androidx.emoji2.text.EmojiCompat.MetadataRepoLoaderCallback;
import androidx.emoji2.text.FontRequestEmojiCompatConfig.FontProviderHelper;
import androidx.emoji2.text.FontRequestEmojiCompatConfig.FontRequestMetadataLoader;
import androidx.emoji2.text.MetadataListReader;
import androidx.emoji2.text.MetadataRepo;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import bandwidth.BandwidthEstimator;
import bandwidth.MeterListener;
import bandwidth.SampleWindow;

import io.flutter.plugin.common.MethodChannel;

import files.BufferLoader;

import graphics.TypefaceFactory;

import io.sentry.IScopes;
import io.sentry.android.core.LifecycleWatcher;
import io.sentry.android.core.P_2;
import io.sentry.android.core.SystemEventsBreadcrumbsIntegration;
import io.sentry.android.core.anr.AnrProfilingIntegration;
import io.sentry.android.core.AndroidContinuousProfiler;
import io.sentry.android.core.PerfettoProfiler;
import io.sentry.android.core.PerfettoResultConsumer;
import io.sentry.android.core.t_2;
import io.sentry.SentryLevel;
import io.sentry.ndk.NativeScope;

import loading.LoadAction;

import media.HandlerWrapper;
import media.LogUtil;
import media.NetworkTypeUpdate;
import media.StateHolder;
import media.StateUpdate;

import metrics.FrameTracker;

import platform.SystemUtils;

import player.PlaybackFailure;
import player.PlayerController;
import player.PlayerCore;
import player.QueuedMessage;

import pool.NodePool;
import pool.PoolHolder;
import pool.PoolNode;

import receivers.StateReceiver;

import registration.ReceiverRegistration;

import scheduling.TaskExecutor;

import signals.Marker;

import tasks.IndexedTask;

import workers.Worker;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class DeferredTask implements Runnable {
	public final int kind;
	public final Object target;

	/**
	 * The middle argument is never stored.
	 */
	public DeferredTask(int kind, final Object unused, final Object target) {
		super();
		this.kind = kind;
		this.target = target;
	}

	public DeferredTask(PlayerController target, int unused) {
		super();
		this.kind = 12;
		this.target = target;
	}

	public DeferredTask(io.sentry.android.core.ANRWatchDog target, Marker marker) {
		super();
		this.kind = 16;
		this.target = target;
	}

	public DeferredTask(Object target, int kind) {
		super();
		this.kind = kind;
		this.target = target;
	}

	/**
	 * Runs for kind 10. The listener is held weakly, and once it is cleared nothing happens. Under
	 * the estimator's lock, work goes on only when no type has been recorded yet (0) or
	 * resetOnNetworkChange is set. It stops early when the type is unchanged and a country code is
	 * already known.
	 */
	private final void updateNetworkState() {
		NetworkTypeUpdate update = (NetworkTypeUpdate) this.target;
		MeterListener listener = (MeterListener) update.listenerRef.get();
		if (listener != null) {
			int networkType = update.monitor.getNetworkType();
			BandwidthEstimator estimator = listener.meter;
			synchronized (estimator) {
				int previousType = estimator.networkType;
				if (previousType == 0 || estimator.resetOnNetworkChange) {
					if (previousType == networkType && estimator.countryCode != null) {
						return;
					}
					estimator.networkType = networkType;
					// For types 0, 1 and 8, only the new type is stored. Any other type also
					// resets the estimate and the sampling state below.
					if (networkType != 1 && networkType != 0 && networkType != 8) {
						if (estimator.countryCode == null) {
							Context context = estimator.context;
							String countryCode;
							TelephonyManager telephonyManager;
							String networkCountryIso;
							// The country code is looked up only once: the telephony network
							// country when that is non-empty, otherwise the default locale's
							// country, uppercased either way.
							if (context != null
									&& (telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)) != null
									&& !TextUtils.isEmpty(networkCountryIso = telephonyManager.getNetworkCountryIso())) {
								countryCode = SystemUtils.toUpperInvariant(networkCountryIso);
							} else {
								countryCode = SystemUtils.toUpperInvariant(Locale.getDefault().getCountry());
							}
							estimator.countryCode = countryCode;
						}
						estimator.bitrateEstimate = estimator.initialBitrateFor(networkType);
						// This throws NullPointerException only when clock is null; the time
						// itself comes from SystemClock.
						estimator.clock.getClass();
						long elapsedRealtime = SystemClock.elapsedRealtime();
						// Reports the elapsed sample time, or 0 when no stream is active, together
						// with the bytes gathered so far and the new estimate. Only after that are
						// the counters and the sample window cleared for the new network.
						estimator.report(estimator.streamCount > 0 ? (int) (elapsedRealtime - estimator.sampleStartTimeMs) : 0,
								estimator.sampleBytesTransferred, estimator.bitrateEstimate);
						estimator.sampleStartTimeMs = elapsedRealtime;
						estimator.sampleBytesTransferred = 0L;
						estimator.totalBytesTransferred = 0L;
						estimator.totalElapsedTimeMs = 0L;
						SampleWindow percentile = estimator.percentile;
						percentile.samples.clear();
						percentile.currentSortOrder = -1;
						percentile.nextSampleIndex = 0;
						percentile.totalWeight = 0;
					}
				}
			}
		}
	}

	/**
	 * Runs for kind 13.
	 */
	private final void deliverMessage() {
		QueuedMessage message = (QueuedMessage) this.target;

		try {
			// Entering and leaving the message's monitor makes this thread wait for any thread
			// holding it before the handler runs.
			synchronized (message) {}
			try {
				message.target.handleMessage(message.type, message.payload);
			} finally {
				// The message is marked processed even when the handler throws.
				message.markProcessed(true);
			}
		} catch (PlaybackFailure failure) {
			// A PlaybackFailure is logged and then rethrown unchecked, so run ends with a
			// RuntimeException.
			LogUtil.error("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", failure);
			throw new RuntimeException(failure);
		}
	}

	// Sentry keeps the time that its class was created in a private field that no public member
	// gives, so it is read reflectively.
	private static long sentryClassCreationTimestamp() {
		try {
			java.lang.reflect.Field field = io.sentry.Sentry.class.getDeclaredField("classCreationTimestamp");
			field.setAccessible(true);
			// A null receiver reads the field as a static one. Any reflection failure becomes an
			// IllegalStateException.
			return field.getLong(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs for kind 23. Under the profiler's lock, a waiting result consumer receives null, is
	 * replaced by a new PerfettoResultConsumer, and the timeout is noted. The recorder state is
	 * set to NOT_RECORDED afterwards, outside the lock, and only when a recorder exists.
	 */
	private final void onProfilingTimeout() {
		PerfettoProfiler profiler = (PerfettoProfiler) this.target;
		boolean timedOut;
		synchronized (profiler.lock) {
			Consumer pending = profiler.pendingResult;
			timedOut = false;
			if (pending != null) {
				profiler.logger.log(SentryLevel.WARNING, "Timed out waiting for Perfetto profiling result.");
				profiler.pendingResult.accept(null);
				profiler.pendingResult = new PerfettoResultConsumer(profiler);
				timedOut = true;
			}
		}

		if (timedOut) {
			io.sentry.android.core.internal.profiling.ProfileRecorder recorder = profiler.recorder;
			if (recorder != null) {
				recorder.setRecordingState(io.sentry.profiling.ProfileRecordingState.NOT_RECORDED);
			}
		}
	}

	@Override
	public final void run() {
		switch (this.kind) {
			case 0: {
				// The monitor's view is detached only when its parent is a ViewGroup; otherwise
				// nothing changes.
				View view = ((SystemBarStateMonitor) this.target).view;
				ViewParent parent = view.getParent();
				if (parent instanceof ViewGroup) {
					((ViewGroup) parent).removeView(view);
				}
				return;
			}
			case 1: {
				Worker worker = (Worker) this.target;
				TaskExecutor executor = worker.executor;
				// Submits a new IndexedTask, built from the worker with code 7, to the worker's
				// executor, which must be a LoadAction.
				IndexedTask task = new IndexedTask(worker, 7);
				((LoadAction) executor).execute(task);
				return;
			}
			case 2: {
				FontRequestMetadataLoader handler = (FontRequestMetadataLoader) this.target;
				// With a null callback there is nothing to deliver to, so the font is not fetched.
				synchronized (handler.lock) {
					if (handler.callback == null) {
						return;
					}
				}
				try {
					FontInfo font = handler.fetchFont();
					int resultCode = font.resultCode;
					// Result 2 only enters and leaves the lock. Like every other non-zero code it
					// then reaches the throw below, which the catch turns into onFailed.
					if (resultCode == 2) {
						synchronized (handler.lock) {}
					}
					if (resultCode != 0) {
						throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
					}
					MetadataRepo repository;
					try {
						Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
						FontProviderHelper fontProvider = handler.fontProvider;
						Context context = handler.context;
						fontProvider.getClass();
						Typeface typeface = TypefaceFactory.create(context, new FontInfo[]{font}, 0);
						MappedByteBuffer buffer = BufferLoader.mapFile(handler.context, font.uri);
						// A missing typeface or mapped file also ends in onFailed through the
						// catch.
						if (buffer == null || typeface == null) {
							throw new RuntimeException("Unable to open file.");
						}
						// The inner trace section ends before the outer one, which keeps the
						// sections nested.
						try {
							Trace.beginSection("EmojiCompat.MetadataRepo.create");
							repository = new MetadataRepo(typeface, MetadataListReader.read(buffer));
						} finally {
							Trace.endSection();
						}
					} finally {
						Trace.endSection();
					}
					// The callback is read again under the lock because it may have been cleared
					// while the font loaded. cleanUp runs after delivery on both the success path
					// and the failure path.
					synchronized (handler.lock) {
						MetadataRepoLoaderCallback callback = handler.callback;
						if (callback != null) {
							callback.onLoaded(repository);
						}
					}
					handler.cleanUp();
				} catch (Throwable error) {
					synchronized (handler.lock) {
						MetadataRepoLoaderCallback callback = handler.callback;
						if (callback != null) {
							callback.onFailed(error);
						}
					}
					handler.cleanUp();
				}
				return;
			}
			// Asks the input method service to show the keyboard for the target view, with no
			// flags.
			case 3: {
				View view = (View) this.target;
				((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
				return;
			}
			case 4: {
				ProcessLifecycleOwner owner = (ProcessLifecycleOwner) this.target;
				LifecycleRegistry registry = owner.registry;
				// ON_PAUSE is sent when no activity is resumed. ON_STOP also needs none started and
				// the pause sent, which the pause branch does.
				if (owner.resumedCounter == 0) {
					owner.pauseSent = true;
					registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
				}
				if (owner.startedCounter == 0 && owner.pauseSent) {
					registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
					owner.stopSent = true;
				}
				return;
			}
			case 5: {
				PendingAction pending = (PendingAction) this.target;
				// The action is cleared only after it runs, so an action that throws stays set.
				Runnable action = pending.action;
				if (action != null) {
					action.run();
					pending.action = null;
				}
				return;
			}
			case 6:
				ReportTask.execute((ReportTask) this.target);
				return;
			case 7: {
				ReceiverRegistration registration = (ReceiverRegistration) this.target;
				((Context) registration.context).unregisterReceiver((StateReceiver) registration.receiver);
				return;
			}
			case 8: {
				StateReceiver receiver = (StateReceiver) this.target;
				if (receiver.settings.enabled) {
					// The controller is updated with 3 and false only when the receiver's settings
					// are enabled.
					receiver.host.controller.update(3, false);
				}
				return;
			}
			// Tells the Flutter caller that no handler exists for its call.
			case 9:
				((MethodChannel.Result) this.target).notImplemented();
				return;
			case 10:
				updateNetworkState();
				return;
			case 11: {
				PlayerCore core = (PlayerCore) this.target;
				StateHolder audioState = core.audioState;
				Context context = core.context;
				int generatedSessionId = SystemUtils.audioManager(context).generateAudioSessionId();
				// generateAudioSessionId returns AudioManager.ERROR on failure, and that is stored as 0.
				Integer sessionId = (Integer) (audioState.value = generatedSessionId == AudioManager.ERROR ? 0 : generatedSessionId);
				StateUpdate update = new StateUpdate(audioState, sessionId, 0);
				HandlerWrapper handler = (HandlerWrapper) audioState.handler;
				// The session id is stored either way, but the update is posted only while the
				// handler's looper thread is alive.
				if (handler.handler.getLooper().getThread().isAlive()) {
					handler.post(update);
				}
				return;
			}
			case 12: {
				EventCollector collector = ((PlayerController) this.target).eventCollector;
				// Sends event 1034, stamped with the collector's current event time.
				collector.send(collector.currentEventTime(), 1034, new ListenerEvent(24));
				return;
			}
			case 13:
				deliverMessage();
				return;
			case 14:
				((io.flutter.plugin.platform.PlatformViewsController) this.target).finishFrame(false);
				return;
			case 15: {
				// listFiles returns null when the path is not a directory or cannot be read, and
				// then nothing is deleted.
				File[] files = ((File) this.target).listFiles();
				if (files != null) {
					int length = files.length;
					for (int i = 0; i < length; i++) {
						File file = files[i];
						// remove files older than five minutes before the recorded start time
						if (file.lastModified() < sentryClassCreationTimestamp() - TimeUnit.MINUTES.toMillis(5L)) {
							io.sentry.util.FileUtils.deleteRecursively(file);
						}
					}
				}
				return;
			}
			case 16: {
				io.sentry.android.core.ANRWatchDog watchDog = (io.sentry.android.core.ANRWatchDog) this.target;
				// Sets the last active time to the current uptime and clears the reported flag.
				watchDog.lastKnownActiveUiTimestampMs = SystemClock.uptimeMillis();
				watchDog.reported.set(false);
				return;
			}
			case 17: {
				FrameMetricsAggregator.FrameMetricsApi24Impl state = ((FrameMetricsAggregator) ((io.sentry.util.LazyEvaluator) ((FrameTracker) this.target).aggregatorHolder).getValue()).instance;
				ArrayList activities = (ArrayList) state.activities;
				// Walking from the end lets entries be removed by index without skipping any. Only
				// entries whose activity is still reachable are detached and removed; cleared
				// references stay in the list.
				for (int i = activities.size() - 1; i >= 0; i--) {
					Reference reference = (WeakReference) activities.get(i);
					Activity activity = (Activity) reference.get();
					if (reference.get() != null) {
						activity.getWindow().removeOnFrameMetricsAvailableListener(state.listener);
						activities.remove(i);
					}
				}
				return;
			}
			case 18:
				((io.sentry.android.core.g_2) this.target).j(true);
				return;
			case 19: {
				((t_2) this.target).a(null, true);
				return;
			}
			case 20: {
				io.sentry.android.core.AppLifecycleObserver observer = (io.sentry.android.core.AppLifecycleObserver) this.target;
				// A null target is skipped; otherwise the observer is removed from the process
				// lifecycle registry.
				if (observer != null) {
					ProcessLifecycleOwner.newInstance.registry.removeObserver(observer);
				}
				return;
			}
			case 21: {
				LifecycleWatcher watcher = (LifecycleWatcher) this.target;
				IScopes scopes = watcher.scopes;
				// endSession runs only when session tracking is on; the continuous profiler call runs
				// every time.
				if (watcher.enableSessionTracking) {
					scopes.endSession();
				}
				scopes.getOptions().getReplayController().getClass();
				scopes.getOptions().getContinuousProfiler().close(false);
				return;
			}
			case 22: {
				AndroidContinuousProfiler profiler = (AndroidContinuousProfiler) this.target;
				io.sentry.util.AutoClosableReentrantLock lock = profiler.lock;
				// Works like try-with-resources: the lock is closed on both paths, and if closing
				// fails after stop has thrown, that failure is attached to the error as
				// suppressed.
				lock.acquire();
				try {
					profiler.stop(true);
				} catch (Throwable error) {
					try {
						lock.close();
					} catch (Throwable closeError) {
						error.addSuppressed(closeError);
					}
					throw error;
				}
				lock.close();
				return;
			}
			case 23:
				onProfilingTimeout();
				return;
			case 24: {
				NodePool pool = ((PoolHolder) this.target).pool;
				// Moves every node from the chain in use to the front of the recycler's chain, one
				// at a time, then resets the pool's fields.
				while (true) {
					PoolNode node = pool.inUse;
					if (node == null) {
						break;
					}
					pool.inUse = node.next;
					P_2 recycler = (P_2) pool.b;
					node.next = (PoolNode) recycler.a;
					recycler.a = node;
				}
				pool.s = null;
				pool.c = 0;
				pool.d = 0;
				return;
			}
			case 25: {
				SystemEventsBreadcrumbsIntegration integration = (SystemEventsBreadcrumbsIntegration) this.target;
				integration.A(integration.c);
				return;
			}
			case 26: {
				AnrProfilingIntegration integration = (AnrProfilingIntegration) this.target;
				integration.getClass();
				integration.g = SystemClock.uptimeMillis();
				return;
			}
			// The returned modules are dropped; only the call itself matters here.
			case 27: {
				((io.sentry.internal.modules.ModulesLoader) this.target).getOrLoadModules();
				return;
			}
			// Throws NullPointerException if options is null, before the native attachments are
			// cleared.
			case 28: {
				((io.sentry.android.ndk.NdkScopeObserver) this.target).options.getClass();
				NativeScope.nativeClearAttachments();
				return;
			}
			default: {
				// Every kind not handled above, including any number past 28, lands here and needs
				// a LoggerBatchProcessor target.
				io.sentry.logger.LoggerBatchProcessor logger = (io.sentry.logger.LoggerBatchProcessor) this.target;
				// Its executor is private: close(false) closes it with the shutdown timeout, then sends what
				// is still queued.
				logger.close(false);
				return;
			}
		}
	}
}
