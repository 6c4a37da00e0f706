/*
 * Robolectric tests for the user_stat channel: preInit and init with a key and a channel both
 * succeed with a null value. A blank or missing key or channel gets that method's own parameter
 * error code, and an unknown method is not implemented.
 */
package com.priteria.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppUmengUserStatChannelHandlerTest : DartSide() {
    private val channel = "com.priteria.app/user_stat"
    private val umeng = mapOf("appKey" to "5fd48005f0732f540d5f3ef1", "channel" to "test")

    @Test
    fun preInitThenInitStartUmeng() {
        val preInit = call(channel, "preInit", umeng)
        assertTrue(preInit.done && preInit.errorCode == null && preInit.value == null)
        val init = call(channel, "init", umeng)
        assertTrue(init.done && init.errorCode == null && init.value == null)
    }

    @Test
    fun blankOrMissingKeyOrChannelIsAParameterError() {
        // A key of a single space counts as blank.
        assertEquals("UMENG_PRE_INIT_PARAM_ERROR", call(channel, "preInit", mapOf("appKey" to " ", "channel" to "test")).errorCode)
        assertEquals("UMENG_INIT_PARAM_ERROR", call(channel, "init", mapOf("appKey" to "key")).errorCode)
        assertTrue(call(channel, "track").notImplemented)
    }
}
