// Stand-in for Flutter's FlutterEngine: no Dart runs here. It holds the messenger that the Dart side
// calls through, and the plugins added to it, which it attaches to the engine and to the activity.
package io.flutter.embedding.engine

import android.app.Activity
import android.content.Context
import android.content.Intent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val binaryMessenger = BinaryMessenger()
    val plugins = Plugins(FlutterPlugin.FlutterPluginBinding(context.applicationContext, binaryMessenger))

    class Plugins(private val binding: FlutterPlugin.FlutterPluginBinding) {
        private val added = mutableListOf<FlutterPlugin>()
        private var activityBinding: ActivityPluginBinding? = null

        fun add(plugin: FlutterPlugin) {
            added.add(plugin)
            plugin.onAttachedToEngine(binding)
        }

        fun attachToActivity(activity: Activity) {
            val binding = ActivityPluginBinding(activity).also { activityBinding = it }
            added.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(binding) }
        }

        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
            activityBinding?.onActivityResult(requestCode, resultCode, data) ?: false

        fun detachFromActivity() {
            added.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
            activityBinding = null
        }

        fun removeAll() {
            added.forEach { it.onDetachedFromEngine(binding) }
            added.clear()
        }
    }
}
