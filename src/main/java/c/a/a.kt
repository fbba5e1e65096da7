package c.a

import android.util.Log

/**
 * The app's log helper: writes the message to Android's log under the tag at debug level.
 */
object a {
    @JvmStatic
    fun a(tag: String, message: String) {
        Log.d(tag, message)
    }
}
