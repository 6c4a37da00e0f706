// Stand-in for Flutter's PluginRegistry: only the activity result listener is used.
package io.flutter.plugin.common

import android.content.Intent

interface PluginRegistry {
    interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }
}
