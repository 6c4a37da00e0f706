/*
 * Bridges a Flutter method channel to Android's historical process exit records, so crashes, ANRs
 * and low-memory kills from earlier runs can be reported once. startSession must come first. It
 * creates a session id and writes it, with environment, batch and version, into the process state
 * summary, which the system later returns with that process's exit record. saveContext stores
 * business state for each session in private preferences. queryPendingExits matches past exits
 * back to those sessions and reads their traces, and confirmReported adds a returned id to a
 * persisted reported set so it is not offered again.
 */
package com.priteria.app

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

/**
 * Android 系统退出诊断通道。
 *
 * 批次、环境和会话编号写入系统进程状态摘要；
 * 业务上下文按会话保存在私有配置中，并只保留最近的若干会话。
 */
class AppLogExitInfoPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

  companion object {
    private const val PREFS_NAME = "app_log_exit_info"
    /**
     * Cap on the encoded summary JSON, matching the small per-process summary the system keeps;
     * oversized batch or version values are rejected, not cut.
     */
    private const val MAX_SUMMARY_BYTES = 128
    private const val MAX_CONTEXT_BYTES = 16 * 1024
    /**
     * Only this many of the newest exit records are requested per query, so older exits are never
     * seen.
     */
    private const val MAX_EXIT_RECORDS = 8
    /**
     * Cap on stored reported ids; past it, the lexically smallest ids are dropped.
     */
    private const val MAX_REPORTED = 32
    /**
     * Sessions whose context is retained, counting the current one.
     */
    private const val MAX_SESSIONS = 8
    /**
     * Trace bytes read before giving up; the next constant caps the ANR text kept in a report.
     */
    private const val MAX_TRACE_BYTES = 4 * 1024 * 1024
    private const val MAX_ANR_CHARS = 48 * 1024
  }

  private lateinit var context: Context
  private lateinit var channel: MethodChannel
  private val worker = Executors.newSingleThreadExecutor()
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Checked on the main thread before replying, so no result is sent after detach.
   */
  @Volatile
  private var attached = false
  /**
   * Empty until startSession runs; while it is empty, saveContext stores nothing and
   * queryPendingExits returns nothing.
   */
  private var sessionId = ""
  private var environment = ""
  /**
   * Ids handed out by queryPendingExits in this process; confirmReported accepts only these.
   */
  private val pendingIds = mutableSetOf<String>()

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    context = binding.applicationContext
    channel = MethodChannel(binding.binaryMessenger, "com.priteria.app/log_exit_info")
    channel.setMethodCallHandler(this)
    attached = true
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Cleared first so replies already queued on the main handler are dropped.
    attached = false
    channel.setMethodCallHandler(null)
    worker.shutdown()
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    // Exit-reason APIs need Android R; older devices get an empty list for queries and null for
    // every other method.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      result.success(if (call.method == "queryPendingExits") emptyList<Map<String, Any?>>() else null)
      return
    }
    // One serial worker runs every call, so sessionId, environment and pendingIds change one call
    // at a time.
    worker.execute {
      try {
        val value: Any? = when (call.method) {
          "startSession" -> {
            environment = call.argument<String>("environment")
              ?: throw IllegalArgumentException("缺少日志环境")
            // A UUID without dashes, 32 hex characters, to keep the summary small.
            sessionId = UUID.randomUUID().toString().replace("-", "")
            val summary = JSONObject()
              .put("s", sessionId)
              .put("e", environment)
              .put("b", call.argument<Any>("batch"))
              .put("v", call.argument<Any>("version"))
              .toString()
              .toByteArray(StandardCharsets.UTF_8)
            if (summary.size > MAX_SUMMARY_BYTES) {
              throw IllegalArgumentException("崩溃批次信息超过系统限制")
            }
            activityManager().setProcessStateSummary(summary)
            null
          }
          "saveContext" -> {
            val business = call.argument<String>("context") ?: ""
            if (business.toByteArray(StandardCharsets.UTF_8).size > MAX_CONTEXT_BYTES) {
              throw IllegalArgumentException("业务状态超过日志限制")
            }
            // Without a session the context is not stored, yet the call still succeeds.
            if (sessionId.isNotEmpty()) {
              val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
              val editor = preferences.edit()
                .putString("context_$sessionId", business)
                .putLong("time_$sessionId", System.currentTimeMillis())
              // Reads timestamps stored before this commit, keeps the seven newest and queues
              // removal of the rest except the current session; with ten old sessions, three are
              // removed and the current one brings the total to eight.
              preferences.all
                .filterKeys { it.startsWith("time_") }
                .toList()
                .sortedByDescending { (it.second as? Long) ?: 0L }
                .drop(MAX_SESSIONS - 1)
                .forEach { (timeKey, _) ->
                  val oldSessionId = timeKey.removePrefix("time_")
                  if (oldSessionId != sessionId) {
                    editor.remove(timeKey).remove("context_$oldSessionId")
                  }
                }
              // commit is synchronous, so a failed write becomes a channel error.
              if (!editor.commit()) throw IOException("崩溃前业务状态保存失败")
            }
            null
          }
          "queryPendingExits" -> queryPendingExits()
          "confirmReported" -> {
            val id = call.argument<String>("id") ?: ""
            // Unknown or already-confirmed ids are ignored without error.
            if (pendingIds.contains(id)) {
              val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
              // Ids look like timestamp_pid_reason, so descending string order keeps newer exits
              // when timestamps have equal length, e.g. 2000_5_4 sorts above 1000_9_4.
              val reported = (preferences.getStringSet("reported", emptySet()) ?: emptySet())
                .toMutableSet()
                .apply { add(id) }
                .sortedDescending()
                .take(MAX_REPORTED)
                .toSet()
              if (!preferences.edit().putStringSet("reported", reported).commit()) {
                throw IOException("崩溃补报确认保存失败")
              }
              // Removed only after the commit succeeds, so a failed save can be retried with the
              // same id.
              pendingIds.remove(id)
            }
            null
          }
          else -> throw IllegalArgumentException("未知日志诊断方法")
        }
        // Replies go back on the main thread, and are dropped if the plugin detached meanwhile.
        mainHandler.post { if (attached) result.success(value) }
      } catch (e: Exception) {
        mainHandler.post { if (attached) result.error("app_log_exit_info", e.message, null) }
      }
    }
  }

  private fun queryPendingExits(): List<Map<String, Any?>> {
    if (sessionId.isEmpty()) return emptyList()
    val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val reported = preferences.getStringSet("reported", emptySet()) ?: emptySet()
    val result = mutableListOf<Map<String, Any?>>()
    val reasons = setOf(
      ApplicationExitInfo.REASON_CRASH_NATIVE,
      ApplicationExitInfo.REASON_ANR,
      ApplicationExitInfo.REASON_CRASH,
      ApplicationExitInfo.REASON_LOW_MEMORY
    )
    // A pid of 0 asks for exits of every process of this package.
    for (exit in activityManager().getHistoricalProcessExitReasons(
      context.packageName,
      0,
      MAX_EXIT_RECORDS
    )) {
      if (exit.reason !in reasons) continue
      // Exits without a summary, or with one that is not JSON, are skipped.
      val summaryBytes = exit.processStateSummary ?: continue
      val summary = try {
        JSONObject(String(summaryBytes, StandardCharsets.UTF_8))
      } catch (_: JSONException) {
        continue
      }
      // Only exits recorded under the current environment are reported; a missing key reads as an
      // empty string.
      if (summary.optString("e") != environment) continue
      val exitSessionId = summary.optString("s")
      if (exitSessionId.isEmpty()) continue
      // Timestamp, pid and reason together identify one exit across queries; this string is what
      // the reported set stores.
      val id = "${exit.timestamp}_${exit.pid}_${exit.reason}"
      if (reported.contains(id)) continue
      // businessContext is null when that session's context was never saved or has been trimmed.
      val report = mutableMapOf<String, Any?>(
        "id" to id,
        "timestamp" to exit.timestamp,
        "pid" to exit.pid,
        "processName" to exit.processName,
        "reason" to exit.reason,
        "status" to exit.status,
        "description" to exit.description,
        "importance" to exit.importance,
        "pssKb" to exit.pss,
        "rssKb" to exit.rss,
        "batch" to summary.optString("b"),
        "version" to summary.optString("v"),
        "businessContext" to preferences.getString("context_${summary.optString("s")}", null)
      )
      // 读取系统保留的堆栈，超过读取上限即视为读取失败。
      try {
        // use closes the stream even when the size cap throws.
        exit.traceInputStream.use { input ->
          if (input == null) {
            report["traceStatus"] = "系统未保留崩溃堆栈"
            return@use
          }
          val buffer = ByteArrayOutputStream()
          val chunk = ByteArray(8 * 1024)
          var length = input.read(chunk)
          while (length >= 0) {
            // With 4,190,000 bytes buffered, an 8,192-byte chunk would exceed 4,194,304, so
            // reading stops and the catch below records the failure.
            if (buffer.size() + length > MAX_TRACE_BYTES) {
              throw IOException("系统堆栈超过读取上限")
            }
            buffer.write(chunk, 0, length)
            length = input.read(chunk)
          }
          when (exit.reason) {
            ApplicationExitInfo.REASON_CRASH_NATIVE -> {
              // On R the native trace is read but left unparsed, which yields the fallback status
              // below.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                report["tombstone"] = AppLogTombstoneReader.read(buffer.toByteArray())
              }
            }
            ApplicationExitInfo.REASON_ANR -> {
              val text = buffer.toString("UTF-8")
              // Truncated to 48 K characters; traceTruncated tells the caller the text was cut.
              report["anrTrace"] = text.take(MAX_ANR_CHARS)
              report["traceTruncated"] = text.length > MAX_ANR_CHARS
            }
          }
          // Crash and low-memory exits reach the last branch.
          report["traceStatus"] = when {
            report.containsKey("tombstone") -> "已读取系统记录"
            report.containsKey("anrTrace") -> "已读取系统记录"
            else -> "系统未提供可解析的堆栈格式"
          }
        }
      } catch (e: Exception) {
        // A read or parse failure is recorded in the report and the exit is still returned.
        report["traceStatus"] = "系统记录读取失败: ${e.message}"
      }
      // Registered only once the report is built, so confirmReported can accept this id.
      pendingIds.add(id)
      result.add(report)
    }
    return result
  }

  private fun activityManager() =
    context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
}
