package com.priteria.app

import android.os.Looper
import androidx.core.content.FileProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** What one call to a channel answered, recorded as the Dart side would receive it. */
class Answer : MethodChannel.Result {
    @Volatile var done = false
    var value: Any? = null
    var errorCode: String? = null
    var errorMessage: String? = null
    var errorDetails: Any? = null
    var notImplemented = false

    override fun success(result: Any?) {
        value = result
        done = true
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
        this.errorMessage = errorMessage
        this.errorDetails = errorDetails
        done = true
    }

    override fun notImplemented() {
        notImplemented = true
        done = true
    }

    /** Idles the main looper, where the plugins' workers post their replies, until the answer comes. */
    fun await(): Answer {
        val deadline = System.nanoTime() + 30_000_000_000L
        while (!done) {
            check(System.nanoTime() < deadline) { "no answer" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
        return this
    }
}

/**
 * Plays the app's Dart code: MainActivity is started as Android starts it, and each call goes
 * through its engine's messenger by channel name.
 */
abstract class DartSide {
    lateinit var activity: MainActivity

    @Before
    fun startMainActivity() {
        // FileProvider caches each authority's folders; every test has a new data folder.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    fun send(channel: String, method: String, arguments: Map<String, Any?> = emptyMap()): Answer =
        Answer().also {
            activity.flutterEngine!!.binaryMessenger.invokeMethod(channel, MethodCall(method, arguments), it)
        }

    fun call(channel: String, method: String, arguments: Map<String, Any?> = emptyMap()): Answer =
        send(channel, method, arguments).await()
}
