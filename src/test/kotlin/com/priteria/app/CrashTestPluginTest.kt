/*
 * Robolectric tests for the crash_test channel, whose methods answer first and only then act on
 * the main looper. ShadowSignalProcess records each signal sent instead of delivering it, so the
 * native crash shows up as a list entry.
 */
package com.priteria.app

import android.os.Looper
import android.os.Process
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowProcess

/** The OS's part: it records the signals a process sends instead of delivering them. */
@Implements(Process::class)
class ShadowSignalProcess : ShadowProcess() {
    companion object {
        /**
         * Static, so the tests can read what the shadow collected; the test that uses it clears it
         * first.
         */
        val signals = mutableListOf<Pair<Int, Int>>()

        @JvmStatic
        @Implementation
        fun sendSignal(pid: Int, signal: Int) {
            signals.add(pid to signal)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSignalProcess::class])
class CrashTestPluginTest : DartSide() {
    private val channel = "com.priteria.app/crash_test"

    @Test
    fun nativeCrashAnswersThenSendsSignal11ToItself() {
        ShadowSignalProcess.signals.clear()
        assertEquals("native_crash_triggered", call(channel, "triggerNativeCrash").value)
        // Nothing is sent before the looper runs, so the answer reaches Dart first.
        assertTrue(ShadowSignalProcess.signals.isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(listOf(Process.myPid() to 11), ShadowSignalProcess.signals)
    }

    @Test
    fun anrAnswersThenBlocksTheMainLooper() {
        assertEquals("anr_triggered", call(channel, "triggerAnr", mapOf("seconds" to 1)).value)
        val start = System.nanoTime()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // idleFor runs the posted block, which holds the thread for the requested second.
        assertTrue(System.nanoTime() - start >= 1_000_000_000L)
    }
}
