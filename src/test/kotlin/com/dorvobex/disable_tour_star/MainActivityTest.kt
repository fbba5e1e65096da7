/*
 * Checks MainActivity under Robolectric by playing Dart-side calls through DartSide and reading
 * the effects from shadows: started intents, the newest dialog and toast, log lines, window state
 * and the views beside the FlutterView. launch gives each test a set-up activity with the main
 * looper drained. The map tests choose which apps resolve with install and checkActivities(true);
 * under checkActivities(true) an intent that nothing handles throws ActivityNotFoundException.
 */
package com.dorvobex.disable_tour_star

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var activity: MainActivity
    /**
     * Must equal MainActivity's log tag, since loggedLast reads only this tag's entries.
     */
    private val tag = "Android MainActivity"
    /**
     * Color.parseColor gives it full alpha, 0xff2d98e7, which is the status bar value the launch
     * test expects.
     */
    private val blue = "#2d98e7"

    @Before
    fun launch() {
        // setup() runs create through visible, and idling then runs what those steps posted, such
        // as first-layout work.
        activity = DartSide.start().setup().get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun send(method: String, vararg arguments: Pair<String, String>) =
        DartSide.send(activity, method, mapOf(*arguments))

    private fun assertStarted(action: String, uri: String): Intent {
        // nextStartedActivity removes the oldest recorded intent, so repeated calls walk the
        // started intents in order.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(action, intent.action)
        assertEquals(uri, intent.dataString)
        return intent
    }

    private fun loggedLast() = ShadowLog.getLogsForTag(tag).last().msg

    /**
     * This is android.R.id.content, as the launch test shows, and overlays are added here.
     */
    private fun content() = activity.flutterView.parent as ViewGroup

    private fun mapDialog(vararg mine: Pair<String, String>): AlertDialog {
        // mine goes last and mapOf keeps a repeated key's last value, so a passed title replaces
        // 서울역 while 37.55,126.97 and blue stay.
        val reply = send("intentActionNaviMap", "INTENT_KEY_TITLE" to "서울역", "INTENT_KEY_ITEM_LAT" to "37.55",
            "INTENT_KEY_ITEM_LNG" to "126.97", "INTENT_KEY_COLOR" to blue, *mine)
        assertTrue(reply.done)
        assertNull(reply.value)
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * install("nmap") registers maps.nmap/maps.nmap.Main with a VIEW filter for nmap:, so that
     * scheme now resolves.
     */
    private fun install(scheme: String, component: ComponentName = ComponentName("maps.$scheme", "maps.$scheme.Main"),
                        category: String = Intent.CATEGORY_BROWSABLE) {
        shadowOf(activity.packageManager).addActivityIfNotPresent(component)
        shadowOf(activity.packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            // Implicit startActivity intents match only filters with CATEGORY_DEFAULT, so it is
            // added beside the chosen category.
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(category)
            addDataScheme(scheme)
        })
    }

    @Test
    fun launchShowsFlutterViewAndRestoresTheStatusBarAfterTheFirstLayoutOnly() {
        val controller = DartSide.start().create()
        val starting = controller.get()
        assertEquals(android.R.id.content, (starting.flutterView.parent as View).id)
        // Before the first layout, the status bar is blue and the window is full screen.
        assertEquals(0xff2d98e7.toInt(), starting.window.statusBarColor)
        assertTrue(starting.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)

        controller.start().resume().visible()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Color.BLACK, starting.window.statusBarColor)
        assertEquals(0, starting.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // Red plus another layout pass must not turn black again, because the restore is expected
        // once, after the first layout.
        starting.window.statusBarColor = Color.RED
        starting.flutterView.requestLayout()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Color.RED, starting.window.statusBarColor)
    }

    @Test
    fun helloShowsADialogThatOnlyDismissesAndReplies() {
        assertEquals("Hello from Native Android Code", send("helloFromNativeCode").value)
        assertEquals("helloFromNativeCode", loggedLast())
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("타이틀", shadowOf(dialog).title)
        assertEquals("메세지", shadowOf(dialog).message)
        // The labels come from Android's yes and no strings, so they are compared through
        // getString.
        assertEquals(activity.getString(android.R.string.yes), dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        assertEquals(activity.getString(android.R.string.no), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        // Clicking no must only close the dialog and start nothing.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun openUrlAndDialStartTheirIntentsAndNothingWithoutTheirArgument() {
        assertTrue(send("intentActionView", "INTENT_KEY_URL" to "https://example.com/a").done)
        assertEquals("url : https://example.com/a", loggedLast())
        assertStarted(Intent.ACTION_VIEW, "https://example.com/a")

        assertTrue(send("intentActionDial", "INTENT_KEY_TEL_NUM" to "0212345678").done)
        assertEquals("telNum : 0212345678", loggedLast())
        // The number gets tel: in front, so 0212345678 becomes tel:0212345678.
        assertStarted(Intent.ACTION_DIAL, "tel:0212345678")

        for (method in listOf("intentActionView", "intentActionDial")) {
            val reply = send(method)
            assertTrue(reply.done)
            assertNull(reply.value)
        }
        // assertStarted already took the two earlier intents, so null means neither argument-less
        // call started anything.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun storePageOpensMarketOrFallsBackToTheWebPage() {
        assertTrue(send("intentActionMarket").done)
        assertStarted(Intent.ACTION_VIEW, "market://details?id=com.dorvobex.disable_tour_star")

        install("https")
        // With checks on, the market: intent finds no app; only https resolves, so the web address
        // must be started instead.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(send("intentActionMarket").done)
        assertStarted(Intent.ACTION_VIEW, "https://play.google.com/store/apps/details?id=com.dorvobex.disable_tour_star")
    }

    @Test
    fun mapChooserListsTheMapsInTheGivenColour() {
        val dialog = mapDialog()
        val title = shadowOf(dialog).title as Spanned
        assertEquals("길찾기", title.toString())
        // The title is three characters long, so the span over 0..3 covers all of it, in the
        // passed colour.
        assertEquals(Color.parseColor(blue), title.getSpans(0, 3, ForegroundColorSpan::class.java).single().foregroundColor)
        val items = shadowOf(dialog).items.map { it as Spanned }
        // Each item joins a name line and a hint with \r\n; only the names are compared, in order.
        assertEquals(listOf("Google Map", "네이버 지도", "카카오 맵"), items.map { it.split("\r\n")[0] })
        for (item in items) {
            val hint = item.indexOf("선")
            assertEquals(Color.GRAY, item.getSpans(hint, item.length, ForegroundColorSpan::class.java).single().foregroundColor)
            assertEquals(0.7f, item.getSpans(hint, item.length, RelativeSizeSpan::class.java).single().sizeChange)
            // The item's only colour span starts at the hint, which leaves the name unstyled.
            assertEquals(hint, item.getSpanStart(item.getSpans(0, item.length, ForegroundColorSpan::class.java).single()))
        }
    }

    @Test
    fun mapChooserWithoutTitleDestinationOrColourIsAnError() {
        // Each pass drops one required key, and that key is the assertion message, so a failure
        // names it.
        for (missing in listOf("INTENT_KEY_TITLE", "INTENT_KEY_ITEM_LAT", "INTENT_KEY_ITEM_LNG", "INTENT_KEY_COLOR")) {
            val arguments = mutableMapOf<String, Any?>("INTENT_KEY_TITLE" to "t", "INTENT_KEY_ITEM_LAT" to "1",
                "INTENT_KEY_ITEM_LNG" to "2", "INTENT_KEY_COLOR" to blue)
            arguments.remove(missing)
            val reply = DartSide.send(activity, "intentActionNaviMap", arguments)
            // MainActivity may answer with an error or throw, and the channel stub turns a throw
            // into an error; both set reply.error.
            assertTrue(missing, reply.error != null)
        }
    }

    @Test
    fun googleMapFallsBackToTheLitePackageThenToAToast() {
        // A&B #1 checks the encoding: it becomes A%26B%20%231, with the space as %20.
        shadowOf(mapDialog("INTENT_KEY_TITLE" to "A&B #1")).clickOnItem(0)
        val maps = assertStarted(Intent.ACTION_VIEW, "geo:37.55,126.97?q=A%26B%20%231")
        assertEquals(ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"), maps.component)

        // With checks on and no Google Maps package present, no intent starts and a toast shows
        // instead.
        shadowOf(activity.application).checkActivities(true)
        shadowOf(mapDialog()).clickOnItem(0)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("알수 없는 이유로 구글 맵을 실행할 수 없습니다.", ShadowToast.getTextOfLatestToast())

        val lite = ComponentName("com.google.android.apps.mapslite", "com.google.android.maps.MapsActivity")
        // Only the lite package is present, so it gets the intent; 서울역 is UTF-8 encoded at three
        // bytes a syllable.
        install("geo", lite, Intent.CATEGORY_LAUNCHER)
        shadowOf(mapDialog()).clickOnItem(0)
        assertEquals(lite, assertStarted(Intent.ACTION_VIEW, "geo:37.55,126.97?q=%EC%84%9C%EC%9A%B8%EC%97%AD").component)
    }

    @Test
    fun naverMapRoutesFromTheCallerOrShowsThePlaceOrOpensItsStorePage() {
        val here = arrayOf("INTENT_KEY_MY_LAT" to "37.5", "INTENT_KEY_MY_LNG" to "127.0")
        shadowOf(mapDialog(*here)).clickOnItem(1)
        // Naver Map is not installed, so its store page opens.
        assertStarted(Intent.ACTION_VIEW, "market://details?id=com.nhn.android.nmap")

        install("nmap")
        shadowOf(mapDialog(*here)).clickOnItem(1)
        // Once installed, a car route runs from 37.5,127.0 to the destination; the start name uses
        // + for a space, unlike %20 in the Google and Kakao tests.
        assertStarted(Intent.ACTION_VIEW, "nmap://route/car?option=11&slat=37.5&slng=127.0&sname=%EB%82%B4+%EC%9C%84%EC%B9%98" +
            "&dlat=37.55&dlng=126.97&dname=%EC%84%9C%EC%9A%B8%EC%97%AD&appname=com.dorvobex.disable_tour_star")
        // An empty longitude counts as no position, so the place is shown instead of a route.
        shadowOf(mapDialog("INTENT_KEY_MY_LAT" to "37.5", "INTENT_KEY_MY_LNG" to "")).clickOnItem(1)
        assertStarted(Intent.ACTION_VIEW,
            "nmap://place?lat=37.55&lng=126.97&name=%EC%84%9C%EC%9A%B8%EC%97%AD&appname=com.dorvobex.disable_tour_star")
    }

    @Test
    fun kakaoMapRoutesFromTheCallerOrSearchesOrOpensItsStorePage() {
        shadowOf(mapDialog()).clickOnItem(2)
        assertStarted(Intent.ACTION_VIEW, "market://details?id=net.daum.android.map")

        install("daummaps")
        shadowOf(mapDialog("INTENT_KEY_MY_LAT" to "37.5", "INTENT_KEY_MY_LNG" to "127.0")).clickOnItem(2)
        // sp is the caller's 37.5,127.0 and ep is the destination 37.55,126.97.
        assertStarted(Intent.ACTION_VIEW, "daummaps://route?sp=37.5,127.0&ep=37.55,126.97&by=CAR")
        // An empty latitude drops the route, and the title is searched near the destination.
        shadowOf(mapDialog("INTENT_KEY_MY_LAT" to "", "INTENT_KEY_MY_LNG" to "127.0", "INTENT_KEY_TITLE" to "A&B #1")).clickOnItem(2)
        assertStarted(Intent.ACTION_VIEW, "daummaps://search?q=A%26B%20%231&p=37.55,126.97")
    }

    private fun assertOverlay(overlay: View, color: String) {
        // Child 0 is the dimming layer and child 1 is the spinner, tinted by MULTIPLY.
        val parts = overlay as FrameLayout
        val background = parts.getChildAt(0)
        assertEquals(Color.BLACK, (background.background as ColorDrawable).color)
        assertEquals(0.35f, background.alpha)
        val spinner = parts.getChildAt(1) as ProgressBar
        assertEquals(PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.MULTIPLY), spinner.indeterminateDrawable.current.colorFilter)
    }

    @Test
    fun firstLoadOverlayIsAddedForYAndRemovedForAnotherFlag() {
        assertTrue(send("intentActionInitProgressBar", "INTENT_KEY_PROGRESS_FLAG" to "Y", "INTENT_KEY_COLOR" to blue).done)
        assertEquals(2, content().childCount)
        assertSame(activity.flutterView, content().getChildAt(0))
        assertOverlay(content().getChildAt(1), blue)

        // Any other flag removes it; the second N finds nothing to remove and must still reply
        // without error.
        repeat(2) {
            val reply = send("intentActionInitProgressBar", "INTENT_KEY_PROGRESS_FLAG" to "N", "INTENT_KEY_COLOR" to blue)
            assertTrue(reply.done)
            assertNull(reply.error)
            assertEquals(1, content().childCount)
        }
    }

    @Test
    fun loadingOverlayIsBuiltOnceThenShownOrHidden() {
        // Y shows the overlay, and N or a missing flag hides it; the child count stays at two, so
        // one overlay is reused.
        val flags = listOf("Y" to View.VISIBLE, "N" to View.GONE, "Y" to View.VISIBLE, null to View.GONE)
        for ((flag, visibility) in flags) {
            val arguments = mapOf("INTENT_KEY_PROGRESS_FLAG" to flag, "INTENT_KEY_COLOR" to if (flag == null) "#ff0000" else blue)
            assertTrue(DartSide.send(activity, "intentActionShowProgressBar", arguments).done)
            assertEquals(2, content().childCount)
            assertEquals(visibility, content().getChildAt(1).visibility)
        }
        // The spinner is still blue after the red call, so a later call's colour leaves the built
        // overlay unchanged.
        assertOverlay(content().getChildAt(1), blue)
    }
}
