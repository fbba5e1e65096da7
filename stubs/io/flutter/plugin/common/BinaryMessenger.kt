// Plain stand-in for Flutter's engine: what a channel needs of the messenger it is bound to.
package io.flutter.plugin.common

interface BinaryMessenger {
    /**
     * Flutter's messenger takes a BinaryMessageHandler here and also declares send; this stub
     * takes a MethodCallHandler.
     */
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
}
