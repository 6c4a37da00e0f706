// Stand-in for Flutter's MethodCall (the Flutter embedding is not served by any registry): the
// method name and its arguments, a map from argument name to value.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
