/*
 * Extends the audio-service base activity and, after its engine setup, registers the app's own
 * Flutter plugins on the engine.
 */
package com.priteria.app

import com.ryanheise.audioservice.AudioServiceActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : AudioServiceActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // The base setup runs first, so its plugins are registered before the app's own.
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(MediaExportChannelHandler())
        flutterEngine.plugins.add(CrashTestPlugin())
        flutterEngine.plugins.add(AppLogExitInfoPlugin())
        flutterEngine.plugins.add(AppLifecycleChannelHandler())
        flutterEngine.plugins.add(AppUmengUserStatChannelHandler())
        flutterEngine.plugins.add(AppStoragePlugin())
    }
}
