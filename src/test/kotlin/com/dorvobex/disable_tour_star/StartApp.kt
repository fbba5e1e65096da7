/*
 * Replays a scripted session against the app and prints what each step caused, instead of
 * asserting. It launches MainActivity in two steps so the window can be printed before and after
 * the first layout. Then, for each non-blank line of the calls file, it sends the call or clicks
 * the list item, drains the main looper and prints the effects read from Robolectric's shadows.
 * logsSeen is the only state carried between lines.
 */
package com.dorvobex.disable_tour_star

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Starts the app under Robolectric and sends it the calls of the file named by -Dcalls, one JSON
 * object a line: {"method": "…", "arguments": {…}} is a call from the Dart side, {"pick": N}
 * clicks item N of the list dialog on screen. Run by the README's start command, not by `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    private lateinit var activity: MainActivity
    /**
     * This counts the ShadowLog entries that earlier lines already printed from, so dropping them
     * leaves just the new ones.
     */
    private var logsSeen = 0

    @Test
    fun run() {
        val controller = DartSide.start().create()
        activity = controller.get()
        printWindow("launching")
        controller.start().resume().visible()
        idle()
        printWindow("after the first layout pass")

        val calls = System.getProperty("calls") ?: error("name the calls file with -Dcalls=FILE")
        for (line in File(calls).readLines().filter { it.isNotBlank() }) {
            println("\n> $line")
            val json = JSONObject(line)
            if (json.has("pick")) {
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(json.getInt("pick"))
            } else {
                val arguments = json.optJSONObject("arguments") ?: JSONObject()
                // org.json gives a JSON null as JSONObject.NULL rather than Kotlin null, so
                // MainActivity sees a non-null value.
                val map = arguments.keys().asSequence().associateWith { arguments.get(it) }
                val reply = DartSide.send(activity, json.getString("method"), map)
                // An error is printed in preference to a value.
                println(if (!reply.done) "no reply" else reply.error?.let { "error $it" } ?: "reply ${reply.value}")
            }
            idle()
            printEffects()
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun printWindow(moment: String) {
        val fullScreen = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0
        // %08x prints the colour as ARGB hex, for example ff2d98e7.
        println("$moment: status bar #%08x, full screen %s".format(activity.window.statusBarColor, fullScreen))
    }

    private fun printEffects() {
        val logs = ShadowLog.getLogs()
        logs.drop(logsSeen).filter { it.tag == "Android MainActivity" }.forEach { println("log ${it.tag}: ${it.msg}") }
        logsSeen = logs.size
        // Drains every intent started since the last line, oldest first.
        while (true) {
            val intent = shadowOf(activity).nextStartedActivity ?: break
            println("started ${intent.action} ${intent.dataString} ${intent.component?.flattenToShortString() ?: ""}")
        }
        val dialog: AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()
        // The newest dialog is still returned after dismissal, so isShowing keeps a closed one
        // from being reprinted.
        if (dialog != null && dialog.isShowing) {
            val shadow = shadowOf(dialog)
            println("dialog \"${shadow.title}\" ${shadow.message ?: ""}")
            dialog.listView?.adapter?.let { items ->
                for (i in 0 until items.count) println("  item $i: ${items.getItem(i).toString().replace("\r\n", " / ")}")
            }
        }
        // This is the newest toast of the whole run, so once one has shown it reappears after
        // every later line.
        ShadowToast.getTextOfLatestToast()?.let { println("toast $it") }
        val content = activity.flutterView.parent as ViewGroup
        // Index 0 is the FlutterView, and later children are overlays.
        for (i in 1 until content.childCount) {
            println("overlay $i " + if (content.getChildAt(i).visibility == View.VISIBLE) "visible" else "hidden")
        }
    }
}
