// Stand-in for audio_service's AudioServiceActivity (a Flutter plugin no registry serves): here it
// is a plain FlutterActivity.
package com.ryanheise.audioservice

import io.flutter.embedding.android.FlutterActivity

open class AudioServiceActivity : FlutterActivity()
