// Plain stand-in for Flutter's engine: a call from the Dart side, with its arguments as a map.
package io.flutter.plugin.common

/**
 * Flutter's MethodCall takes any arguments object and also reads a JSONObject; here only a map is
 * accepted.
 */
class MethodCall(val method: String, val arguments: Map<String, Any?>?) {

    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments?.get(key) as T?
}
