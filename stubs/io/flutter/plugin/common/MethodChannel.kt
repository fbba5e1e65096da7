// Plain stand-in for Flutter's engine: a named channel on a messenger. As in Flutter, a handler
// that throws answers the caller with an error.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let { inner ->
            MethodCallHandler { call, result ->
                try {
                    inner.onMethodCall(call, result)
                } catch (e: RuntimeException) {
                    // Flutter sends e.getMessage() here, while this stub's e.toString() also
                    // carries the exception class.
                    result.error("error", e.toString(), null)
                }
            }
        })
    }
}
