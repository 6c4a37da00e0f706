// Stand-in for Flutter's FlutterActivity: it makes the engine in onCreate, lets the subclass
// configure it, attaches the engine's plugins to itself and hands activity results on to them.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this).also { flutterEngine = it }
        configureFlutterEngine(engine)
        engine.plugins.attachToActivity(this)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        flutterEngine?.plugins?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        flutterEngine?.plugins?.run {
            detachFromActivity()
            removeAll()
        }
        super.onDestroy()
    }
}
