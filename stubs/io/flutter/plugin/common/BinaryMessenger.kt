// Stand-in for Flutter's BinaryMessenger: it keeps each channel's handler by name and delivers the
// Dart side's calls to it as they are, with no codec in between.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** What the Dart side does to call a method: a channel without a handler is not implemented. */
    fun invokeMethod(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
