// Stand-in for Flutter's ActivityPluginBinding: the attached activity and the plugins' activity
// result listeners.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.PluginRegistry

class ActivityPluginBinding(val activity: Activity) {
    private val resultListeners = LinkedHashSet<PluginRegistry.ActivityResultListener>()

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        resultListeners.add(listener)
    }

    fun removeActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        resultListeners.remove(listener)
    }

    /** Offers the result to each listener until one handles it. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        resultListeners.toList().any { it.onActivityResult(requestCode, resultCode, data) }
}
