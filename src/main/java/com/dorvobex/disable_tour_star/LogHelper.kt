/*
 * A single static call, reachable from Java too, that forwards to Log.d unchanged.
 */
package com.dorvobex.disable_tour_star

import android.util.Log

/**
 * The app's log helper: writes the message to Android's log under the tag at debug level.
 */
object LogHelper {
    @JvmStatic
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }
}
