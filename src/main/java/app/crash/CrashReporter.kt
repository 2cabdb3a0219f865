/*
 * Collects crash context for the process and hands finished crash reports to a store. Activity
 * lifecycle events are kept in a bounded in-memory history; once the native capture has started,
 * each burst of events schedules one debounced call that asks it to persist process metadata. When
 * a crash is reported, the throwable is serialized, merged into a fresh snapshot of app, device,
 * memory and lifecycle data, stamped with ids and thread details, and queued on the store. The
 * lateinit context, store and nativeCapture must be assigned before recordLifecycle, reportCrash
 * or collectSnapshot run, and separate locks guard the history, the pending flush and report
 * building.
 */
package app.crash

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock

import app.errors.ThrowableSerializer
import app.storage.CrashReportStore

import java.io.File
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

internal object CrashReporter {
    /**
     * Keeps the newest 30 events; adding a 31st evicts the oldest.
     */
    private const val MAX_LIFECYCLE_EVENTS = 30
    private const val LIFECYCLE_DEBOUNCE_MS = 250L

    lateinit var context: Context
    lateinit var store: CrashReportStore
    lateinit var nativeCapture: AppCrashReporter
    @JvmField var installed = false

    private val historyLock = Any()
    private val flushLock = Any()
    private val reportLock = Any()
    private val lifecycleHistory = ArrayDeque<JSONObject>()
    /**
     * Created once per process load, so all reports from one process run share this id and a
     * restart gets a new one.
     */
    private val processRunId = UUID.randomUUID().toString()
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single daemon thread runs the debounced flushes one at a time and never keeps the process
     * alive on its own.
     */
    @JvmField val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "CrashReporter").apply { isDaemon = true }
    }

    /**
     * Volatile so a cached identity is visible across threads; if two threads race, both compute
     * the same values.
     */
    @Volatile
    private var processInfo: ProcessIdentity? = null
    /**
     * Guarded by flushLock; holds the latest scheduled flush so the next event can cancel it.
     */
    private var pendingFlush: ScheduledFuture<*>? = null

    @JvmStatic fun recordLifecycle(activity: Activity, event: String) {
        synchronized(historyLock) {
            lifecycleHistory.addLast(
                JSONObject()
                    .put("timestamp_ms", System.currentTimeMillis())
                    .put("state", event)
                    .put("activity", activity.javaClass.name))
            if (lifecycleHistory.size > MAX_LIFECYCLE_EVENTS) {
                lifecycleHistory.removeFirst()
            }
        }
        // History is recorded even before the native capture starts, but no flush is scheduled
        // until it has started.
        if (!nativeCapture.started) return
        // Debounce snapshot updates to the native capture while lifecycle events keep arriving.
        synchronized(flushLock) {
            // cancel(false) lets a flush that is already running finish. Example: events at 0, 100
            // and 200 ms leave only the flush due at 450 ms.
            pendingFlush?.cancel(false)
            pendingFlush = scheduler.schedule(Runnable { nativeCapture.persistProcessMetadata() }, LIFECYCLE_DEBOUNCE_MS, TimeUnit.MILLISECONDS)
        }
    }

    fun reportCrash(thread: Thread, error: Throwable) {
        // reportLock makes concurrent crashes build their snapshots and reach the store one report
        // at a time.
        synchronized(reportLock) {
            val report = ThrowableSerializer().toJson(error)
            val snapshot = collectSnapshot()
            // Serializer keys overwrite snapshot keys of the same name, and the id, timestamp and
            // thread fields written afterwards override both.
            report.keys().forEach { snapshot.put(it, report.get(it)) }
            snapshot.put("id", UUID.randomUUID().toString())
            snapshot.put("timestamp", System.currentTimeMillis())
            snapshot.put("threadName", thread.name)
            snapshot.put("threadId", thread.id)
            snapshot.put("osThreadId", Process.myTid())
            // Inside with, both execute and enqueueCrashReport resolve against the store.
            with(store) { execute { enqueueCrashReport(snapshot) } }
        }
    }

    @JvmStatic fun collectSnapshot(): JSONObject {
        // Version and process name are looked up once and cached; a null versionName is reported
        // as unknown.
        val identity = processInfo ?: run {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            ProcessIdentity(info.versionName ?: "unknown", info.longVersionCode.toString(), Application.getProcessName()).also { processInfo = it }
        }
        // The history is copied under its lock, so the JSON array is built from a stable list
        // while other threads keep recording.
        val history = synchronized(historyLock) { lifecycleHistory.toList() }
        // processUptimeMs is elapsed realtime now minus the process start, for example 90000 minus
        // 30000 gives 60000 ms.
        val snapshot = JSONObject()
            .put("snapshotTimestampMs", System.currentTimeMillis())
            .put("version", identity.version)
            .put("buildNumber", identity.buildNumber)
            .put("buildType", "release")
            .put("proguardUuid", "98a06513-32dc-3ea3-9b14-892f3cfd88eb")
            .put("processName", identity.processName)
            .put("processId", Process.myPid())
            .put("processRunId", processRunId)
            .put("lifecycleHistory", JSONArray(history))
            .put("processUptimeMs", SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime())
            .put("packageName", context.packageName)
            .put("deviceModel", Build.MODEL)
            .put("deviceManufacturer", Build.MANUFACTURER)
            .put("cpuAbi", Build.SUPPORTED_ABIS.joinToString(","))
            .put("osVersion", Build.VERSION.RELEASE)
            .put("osBuild", Build.DISPLAY)
            .put("apiLevel", Build.VERSION.SDK_INT)
        // A failure anywhere below sets systemMetricsUnavailable but keeps every field already
        // put, including metrics added before the failure.
        try {
            val process = ActivityManager.RunningAppProcessInfo().also {
                ActivityManager.getMyMemoryState(it)
            }
            // Lower importance numbers mean more important, so any value at or below the
            // foreground level counts as foreground.
            snapshot.put("foreground", process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
            val memory = ActivityManager.MemoryInfo().also {
                (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(it)
            }
            snapshot.put("memoryTotalBytes", memory.totalMem)
            snapshot.put("memoryAvailableBytes", memory.availMem)
            // /proc values are reported in kB.
            File("/proc/meminfo").useLines { lines ->
                lines.firstOrNull { it.startsWith("MemFree:") }?.let {
                    // Example: "MemFree:   204800 kB" splits into MemFree:, 204800 and kB, and
                    // 204800 * 1024 gives 209715200 bytes; a missing line leaves the field out.
                    snapshot.put("memoryFreeBytes", it.trim().split(Regex("\\s+"))[1].toLong() * 1024)
                }
            }
            File("/proc/self/status").useLines { lines ->
                lines.firstOrNull { it.startsWith("VmRSS:") }?.let {
                    // The same parsing applies to the VmRSS line, giving this process's resident
                    // memory in bytes.
                    snapshot.put("processRssBytes", it.trim().split(Regex("\\s+"))[1].toLong() * 1024)
                }
            }
            snapshot.put("metricsSampledAtMs", System.currentTimeMillis())
        } catch (e: Exception) {
            snapshot.put("systemMetricsUnavailable", true)
        }
        return snapshot
    }
}
