/*
 * Flutter plugin that lets Dart send the app's task to the background over a method channel. The
 * channel gets this handler when the engine attaches and loses it when the engine detaches. The
 * ActivityAware callbacks keep the current activity in a field. It is set on attach and reattach
 * and cleared on both detach paths, so a call that arrives with no activity attached, as during a
 * configuration change, answers false.
 */
package com.priteria.app

import android.app.Activity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class AppLifecycleChannelHandler :
    FlutterPlugin,
    ActivityAware,
    MethodChannel.MethodCallHandler {
    private var activity: Activity? = null
    private var channel: MethodChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel =
            MethodChannel(binding.binaryMessenger, "com.priteria.app/app_lifecycle").also {
                it.setMethodCallHandler(this)
            }
    }

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        when (call.method) {
            // Sends the whole task to the background instead of finishing the activity. Without an
            // attached activity nothing moves and false is answered.
            "moveTaskToBack" -> result.success(activity?.moveTaskToBack(true) ?: false)
            else -> result.notImplemented()
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Unregistering stops the messenger from delivering later calls to this instance.
        channel?.setMethodCallHandler(null)
        channel = null
    }
}
