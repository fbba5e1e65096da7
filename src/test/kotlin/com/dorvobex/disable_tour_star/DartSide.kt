/*
 * Launches MainActivity and acts as the Dart side for the tests and StartApp: send puts a method
 * name and argument map into a MethodCall and passes it through the FlutterView stub on CHANNEL,
 * and Reply records the answer.
 */
package com.dorvobex.disable_tour_star

import android.content.Intent
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** Starts the app as Android does and plays the Dart side, for the tests and the launcher. */
object DartSide {

    /**
     * Must match the channel MainActivity registers its handler on; any other name finds no
     * handler, so the Reply gets not implemented.
     */
    const val CHANNEL = "flutter.native/helper"

    /** Builds MainActivity with the manifest's launcher intent, as Android starts it. */
    fun start(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.dorvobex.disable_tour_star", MainActivity::class.java.name))

    fun send(activity: MainActivity, method: String, arguments: Map<String, Any?>): Reply {
        val reply = Reply()
        // The handler runs on this thread, so an answer given inside it is already in the Reply
        // when send returns.
        activity.flutterView.sendFromDart(CHANNEL, MethodCall(method, arguments), reply)
        return reply
    }

    /** What came back for one call; [done] stays false while nothing answered. */
    class Reply : MethodChannel.Result {
        var done = false
        var value: Any? = null
        var error: String? = null

        override fun success(result: Any?) {
            done = true
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            done = true
            error = "$errorCode: $errorMessage"
        }

        override fun notImplemented() {
            done = true
            error = "not implemented"
        }
    }
}
