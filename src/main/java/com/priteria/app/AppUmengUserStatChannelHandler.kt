/*
 * Starts the Umeng analytics SDK from Flutter over the "com.priteria.app/user_stat" channel with
 * two calls, preInit and init, each taking appKey and channel strings. Both trim their arguments
 * and reply with a parameter error when the context or either value is missing or blank. Otherwise
 * they call UMConfigure and report success, or the exception message on failure. The handler holds
 * the application context only between attach and detach, and it does not check whether preInit
 * ran before init.
 */
package com.priteria.app

import android.content.Context
import com.umeng.commonsdk.UMConfigure
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class AppUmengUserStatChannelHandler :
    FlutterPlugin,
    MethodChannel.MethodCallHandler {
    private var applicationContext: Context? = null
    private var channel: MethodChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        applicationContext = binding.applicationContext
        channel =
            MethodChannel(binding.binaryMessenger, "com.priteria.app/user_stat").also {
                it.setMethodCallHandler(this)
            }
    }

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        when (call.method) {
            "preInit" -> preInit(call, result)
            "init" -> init(call, result)
            else -> result.notImplemented()
        }
    }

    private fun preInit(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        val context = applicationContext
        val appKey = call.argument<String>("appKey")?.trim()
        val umengChannel = call.argument<String>("channel")?.trim()
        // Trimming first means a value made only of spaces is rejected like a missing one.
        if (context == null || appKey.isNullOrEmpty() || umengChannel.isNullOrEmpty()) {
            result.error("UMENG_PRE_INIT_PARAM_ERROR", "友盟预初始化参数不完整", null)
            return
        }
        try {
            UMConfigure.preInit(context, appKey, umengChannel)
            result.success(null)
        } catch (exception: Exception) {
            // The exception message goes in the details slot, while the message slot holds fixed
            // text.
            result.error("UMENG_PRE_INIT_ERROR", "友盟预初始化失败", exception.message)
        }
    }

    private fun init(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        val context = applicationContext
        val appKey = call.argument<String>("appKey")?.trim()
        val umengChannel = call.argument<String>("channel")?.trim()
        if (context == null || appKey.isNullOrEmpty() || umengChannel.isNullOrEmpty()) {
            result.error("UMENG_INIT_PARAM_ERROR", "友盟初始化参数不完整", null)
            return
        }
        try {
            // Consent is submitted as granted right before init, so init is always reached with
            // consent already recorded.
            UMConfigure.submitPolicyGrantResult(context, true)
            UMConfigure.init(
                context,
                appKey,
                umengChannel,
                UMConfigure.DEVICE_TYPE_PHONE,
                null,
            )
            result.success(null)
        } catch (exception: Exception) {
            result.error("UMENG_INIT_ERROR", "友盟初始化失败", exception.message)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Unregistering and clearing both fields leaves no Context held after detach.
        channel?.setMethodCallHandler(null)
        channel = null
        applicationContext = null
    }
}
