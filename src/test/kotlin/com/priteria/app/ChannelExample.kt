package com.priteria.app

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: MainActivity starts under Robolectric and one call goes through its engine's messenger,
 * as the app's Dart code would send it. Not part of the test run; the README shows how to run it:
 * -Dchannel=… -Dmethod=… and, optionally, -Dargs='{json object}'. A JSON array of numbers is sent
 * as bytes (Dart's Uint8List).
 */
@RunWith(RobolectricTestRunner::class)
class ChannelExample : DartSide() {
    @Test
    fun callOnce() {
        val channel = System.getProperty("channel") ?: error("-Dchannel=… is required")
        val method = System.getProperty("method") ?: error("-Dmethod=… is required")
        val arguments = fromJson(JSONObject(System.getProperty("args") ?: "{}")) as Map<String, Any?>
        val answer = call(channel, method, arguments)
        println(
            when {
                answer.notImplemented -> "notImplemented"
                answer.errorCode != null ->
                    "error: ${answer.errorCode}, ${answer.errorMessage}, ${show(answer.errorDetails)}"
                else -> "success: ${show(answer.value)}"
            },
        )
    }

    private fun fromJson(value: Any?): Any? =
        when (value) {
            JSONObject.NULL -> null
            is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
            is JSONArray -> ByteArray(value.length()) { value.getInt(it).toByte() }
            else -> value
        }

    private fun show(value: Any?): String =
        when (value) {
            is ByteArray -> "<${value.size} bytes>"
            is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
            is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
            else -> value.toString()
        }
}
