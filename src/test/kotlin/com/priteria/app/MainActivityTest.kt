/*
 * Checks that MainActivity wires every channel to its handler by making one call on each through
 * the engine's messenger.
 */
package com.priteria.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : DartSide() {
    @Test
    fun everyChannelAnswersThroughTheMessenger() {
        val app = call("intent_resolver", "getAppInfo", mapOf("packageName" to "com.priteria.app"))
        assertEquals("com.priteria.app", (app.value as Map<*, *>)["package"])
        // Zero seconds makes the ANR trigger block for no time, so the test can go on.
        assertEquals("anr_triggered", call("com.priteria.app/crash_test", "triggerAnr", mapOf("seconds" to 0)).value)
        val session = call("com.priteria.app/log_exit_info", "startSession", mapOf("environment" to "prod"))
        assertTrue(session.done && session.errorCode == null)
        // The expected true shows an activity was attached when the call came.
        assertEquals(true, call("com.priteria.app/app_lifecycle", "moveTaskToBack").value)
        val umeng = call("com.priteria.app/user_stat", "preInit", mapOf("appKey" to "key", "channel" to "test"))
        assertTrue(umeng.done && umeng.errorCode == null)
        // A fresh activity has nothing cached, so the size is 0 and clearing answers null.
        assertEquals(0L, call("com.priteria.app/storage", "queryVideoSize").value)
        assertNull(call("com.priteria.app/storage", "clearVideo").value)
    }
}
