/*
 * Robolectric tests for the log_exit_info channel, which writes a session record into the process
 * state summary and later reports earlier exits read from ActivityManager. ShadowExitHost captures
 * the summary the plugin sets, startSession hands it back, and addExit attaches it to a fake exit
 * record so the plugin can match exits to its sessions. The varint and field helpers hand-encode
 * protobuf, so tombstone can build a native crash record for the plugin to parse. The tests cover
 * which exits are pending and what they carry, and the limits on confirmed ids, saved contexts,
 * summaries, traces and frames.
 */
package com.priteria.app

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowApplicationExitInfo

/** The OS's part that Robolectric keeps no record of: the summary that a process sets. */
@Implements(ActivityManager::class)
class ShadowExitHost : ShadowActivityManager() {
    @Implementation
    protected fun setProcessStateSummary(state: ByteArray?) {
        summary = state
    }

    companion object {
        /**
         * Static, so the shadow and the tests share the last summary; clearHost resets it because
         * it outlives each test.
         */
        var summary: ByteArray? = null
    }
}

/** Serialises protobuf fields as a tombstone is written. */
private fun varint(value: Long): ByteArray {
    val out = java.io.ByteArrayOutputStream()
    var rest = value
    // Base-128 varint: seven bits per byte, low group first, with the high bit set while more
    // bytes follow. For 300 the loop writes 0xAC (0x2C with the high bit) and leaves 2, which the
    // final write emits as 0x02.
    while (rest and 0x7fL.inv() != 0L) {
        out.write(((rest and 0x7f) or 0x80).toInt())
        rest = rest ushr 7
    }
    out.write(rest.toInt())
    return out.toByteArray()
}

/**
 * Key with wire type 0, then the varint value; field 1 gets the key byte 0x08.
 */
private fun field(number: Int, value: Long) = varint((number shl 3).toLong()) + varint(value)

/**
 * Wire type 2 for strings and nested messages: the key, a varint length, then the bytes.
 */
private fun field(number: Int, bytes: ByteArray) = varint(((number shl 3) or 2).toLong()) + varint(bytes.size.toLong()) + bytes

private fun field(number: Int, text: String) = field(number, text.toByteArray())

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowExitHost::class])
class AppLogExitInfoPluginTest : DartSide() {
    private val channel = "com.priteria.app/log_exit_info"

    @Before
    fun clearHost() {
        ShadowExitHost.summary = null
    }

    // Returns the summary the plugin just set; the non-null assertion fails the test if a
    // successful startSession set none.
    private fun startSession(environment: String = "prod"): ByteArray {
        val answer = call(channel, "startSession", mapOf("environment" to environment, "batch" to "b1", "version" to "1.0"))
        assertNull(answer.errorCode)
        return ShadowExitHost.summary!!
    }

    // The timestamp is offset by the pid so each record gets its own time; a trace, when given,
    // becomes the record's trace stream.
    private fun addExit(pid: Int, reason: Int, summary: ByteArray?, trace: ByteArray? = null) {
        val exit = ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
            .setPid(pid)
            .setReason(reason)
            .setTimestamp(1_700_000_000_000L + pid)
            .setProcessName("com.priteria.app")
            .setProcessStateSummary(summary)
            .build()
        trace?.let { Shadow.extract<ShadowApplicationExitInfo>(exit).setTraceInputStream(it.inputStream()) }
        Shadow.extract<ShadowExitHost>(activity.getSystemService(Context.ACTIVITY_SERVICE)).addApplicationExitInfo(exit)
    }

    @Suppress("UNCHECKED_CAST")
    private fun pendingExits() = call(channel, "queryPendingExits").value as List<Map<String, Any?>>

    // Field 6 holds 4242, and only the thread with that id carries the name, frames and note the
    // tests expect, so the plugin must skip the other thread. Each frame derives its two addresses
    // and function name from its index.
    private fun tombstone(frameCount: Int): ByteArray {
        val frames = (0 until frameCount).fold(ByteArray(0)) { all, i ->
            all + field(4, field(1, 0x1000L + i) + field(2, 0x7000L + i) + field(4, "crash_$i") + field(6, "libapp.so"))
        }
        val crashed = field(1, 4242L) + field(2, field(2, "RenderThread") + frames + field(7, "note"))
        val other = field(1, 7L) + field(2, field(2, "other"))
        val signal = field(1, 11L) + field(2, "SIGSEGV") + field(4, "SEGV_MAPERR") + field(8, 1L) + field(9, 0xdeadL)
        return field(5, 101L) + field(6, 4242L) + field(10, signal) + field(15, field(1, "null pointer dereference")) +
            field(16, other) + field(16, crashed)
    }

    @Test
    fun pendingExitsOfThisEnvironmentCarryTheSessionAndTheirTraces() {
        val summary = startSession()
        assertNull(call(channel, "saveContext", mapOf("context" to "page=player")).errorCode)
        addExit(101, ApplicationExitInfo.REASON_CRASH_NATIVE, summary, tombstone(2))
        addExit(102, ApplicationExitInfo.REASON_ANR, summary, "\"main\" tid=1 Blocked".toByteArray())
        // This record carries a staging session's summary and 104 carries none; the assertion
        // below expects both to be left out.
        addExit(103, ApplicationExitInfo.REASON_CRASH, startSession("staging"))
        addExit(104, ApplicationExitInfo.REASON_CRASH, null)
        // A fresh prod session does not hide exits recorded under the earlier one.
        startSession()

        val exits = pendingExits().associateBy { it["pid"] }
        assertEquals(setOf(101, 102), exits.keys)
        for (exit in exits.values) {
            assertEquals("b1", exit["batch"])
            assertEquals("1.0", exit["version"])
            assertEquals("page=player", exit["businessContext"])
            assertEquals("已读取系统记录", exit["traceStatus"])
        }
        val crash = exits.getValue(101)["tombstone"] as Map<*, *>
        val signal = crash["signal"] as Map<*, *>
        assertEquals(listOf(11L, "SIGSEGV", "SEGV_MAPERR", true, "0xdead"),
            listOf(signal["number"], signal["name"], signal["codeName"], signal["hasFaultAddress"], signal["faultAddress"]))
        assertEquals(listOf("null pointer dereference"), crash["causes"])
        assertEquals("RenderThread", crash["threadName"])
        assertEquals(listOf("note"), crash["backtraceNotes"])
        val frames = crash["frames"] as List<*>
        // Frame 1 shows the formatting: 0x1000 + 1 and 0x7000 + 1 come back as hex strings, and
        // the offset and build id, absent from the frame, come back as 0 and an empty string.
        assertEquals(mapOf("relativePc" to "0x1001", "pc" to "0x7001", "function" to "crash_1", "functionOffset" to 0L,
            "library" to "libapp.so", "buildId" to ""), frames[1])
        assertEquals(false, crash["framesTruncated"])
        assertEquals("\"main\" tid=1 Blocked", exits.getValue(102)["anrTrace"])
    }

    @Test
    fun confirmedExitIsNotReportedAgain() {
        val summary = startSession()
        addExit(101, ApplicationExitInfo.REASON_LOW_MEMORY, summary)
        addExit(102, ApplicationExitInfo.REASON_CRASH, summary)
        val id = pendingExits().first { it["pid"] == 102 }["id"]
        assertNull(call(channel, "confirmReported", mapOf("id" to id)).errorCode)
        assertEquals(listOf(101), pendingExits().map { it["pid"] })
    }

    @Test
    fun startSessionNeedsAnEnvironmentAndASummaryWithin128Bytes() {
        assertEquals("app_log_exit_info", call(channel, "startSession", mapOf("batch" to "b1")).errorCode)
        // An 80-character batch is expected to push the summary past the 128-byte limit; the null
        // check below shows the failed calls set nothing.
        val long = call(channel, "startSession", mapOf("environment" to "prod", "batch" to "b".repeat(80)))
        assertEquals("app_log_exit_info", long.errorCode)
        assertEquals("崩溃批次信息超过系统限制", long.errorMessage)
        assertNull(ShadowExitHost.summary)
    }

    @Test
    fun saveContextKeepsTheNewestEightSessions() {
        val sessions = (1..10).map {
            // Each summary is JSON whose s field is the session id that names its context_ key.
            val session = org.json.JSONObject(String(startSession())).getString("s")
            assertNull(call(channel, "saveContext", mapOf("context" to "state $it")).errorCode)
            // Keeps consecutive sessions from starting in the same millisecond.
            Thread.sleep(3)
            session
        }
        val stored = activity.getSharedPreferences("app_log_exit_info", Context.MODE_PRIVATE).all
        // Ten sessions each saved a context; only the last eight context_ keys may remain.
        assertEquals(sessions.drop(2).map { "context_$it" }.toSet(), stored.keys.filter { it.startsWith("context_") }.toSet())
    }

    @Test
    fun confirmReportedKeepsTheNewest32IdsAndIgnoresUnknownOnes() {
        val summary = startSession()
        // Five rounds of eight new exits, each round confirming whatever is pending, give the 40
        // ids the size check needs; in each round only that round's eight are pending.
        val confirmed = (0 until 5).flatMap { round ->
            (1..8).forEach { addExit(round * 8 + it, ApplicationExitInfo.REASON_CRASH, summary) }
            pendingExits().map { it["id"] as String }.onEach { call(channel, "confirmReported", mapOf("id" to it)) }
        }
        // An id shaped like addExit's records but for pid 99, which was never added, must not
        // enter the set.
        call(channel, "confirmReported", mapOf("id" to "1700000000099_99_4"))
        val reported = activity.getSharedPreferences("app_log_exit_info", Context.MODE_PRIVATE).getStringSet("reported", null)
        assertEquals(40, confirmed.size)
        // The ids begin with same-length timestamps, so descending string order puts the newest
        // first and keeps pids 9 to 40.
        assertEquals(confirmed.sortedDescending().take(32).toSet(), reported)
    }

    @Test
    fun overlongTracesFailAndFramesPast64AreCut() {
        val summary = startSession()
        // A trace one byte over 4 MiB must fail to read, with the limit given as the status.
        addExit(101, ApplicationExitInfo.REASON_ANR, summary, ByteArray(4 * 1024 * 1024 + 1))
        // 65 frames exceed the 64 kept, so the list is cut and flagged.
        addExit(102, ApplicationExitInfo.REASON_CRASH_NATIVE, summary, tombstone(65))
        val exits = pendingExits().associateBy { it["pid"] }
        assertEquals("系统记录读取失败: 系统堆栈超过读取上限", exits.getValue(101)["traceStatus"])
        val crash = exits.getValue(102)["tombstone"] as Map<*, *>
        assertTrue(crash["framesTruncated"] as Boolean)
        assertEquals(64, (crash["frames"] as List<*>).size)
    }
}
