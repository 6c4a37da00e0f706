/*
 * Exposes a Flutter method channel through which Dart can deliberately crash the process with a
 * segmentation-fault signal or freeze the main thread. Each handled call replies first and then
 * posts the action to the main looper 200 ms later, so the reply is sent before the process dies
 * or hangs.
 */
package com.priteria.app

import android.os.Handler
import android.os.Looper
import android.os.Process
import android.system.OsConstants
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class CrashTestPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "com.priteria.app/crash_test")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "triggerNativeCrash" -> {
                result.success("native_crash_triggered")
                Handler(Looper.getMainLooper()).postDelayed({ triggerNativeCrash() }, 200)
            }
            "triggerAnr" -> {
                // A missing seconds argument falls back to 10.
                val seconds = call.argument<Int>("seconds") ?: 10
                result.success("anr_triggered")
                Handler(Looper.getMainLooper()).postDelayed({ triggerAnr(seconds) }, 200)
            }
            else -> result.notImplemented()
        }
    }

    private fun triggerNativeCrash() {
        // SIGSEGV simulates a native segmentation fault
        Process.sendSignal(Process.myPid(), OsConstants.SIGSEGV)
    }

    private fun triggerAnr(seconds: Int) {
        // The posted runnable runs this on the main thread, so the sleep blocks it; multiplying by
        // 1000L keeps the product a Long.
        Thread.sleep(seconds * 1000L)
    }
}
