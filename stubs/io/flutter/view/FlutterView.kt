// Plain stand-in for Flutter's engine: a real Android View that draws nothing, and the messenger
// that keeps each channel's handler. The Dart side's calls come in through sendFromDart.
package io.flutter.view

import android.content.Context
import android.view.View
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Flutter's FlutterView is a SurfaceView that passes handlers to the engine; this stub keeps them
 * in a map.
 */
class FlutterView(context: Context) : View(context), BinaryMessenger {

    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Hands a call that the Dart side sent on [channel] to that channel's handler. */
    fun sendFromDart(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel]
        if (handler == null) result.notImplemented() else handler.onMethodCall(call, result)
    }
}
