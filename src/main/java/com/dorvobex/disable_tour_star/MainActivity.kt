/*
 * Hosts the Flutter app and answers calls on one platform channel by opening other apps, showing
 * dialogs or toggling full-screen progress overlays. onCreate sets a fixed status bar color,
 * restores it after the first layout pass, then installs a handler that picks a branch by method
 * name and reads string arguments by key. The map branch hands off to showMapChooserDialog, and
 * the two progress branches hand off to toggleFirstProgress and toggleLoadProgress. Each progress
 * toggle keeps its overlay in a lateinit field, so the order of show and hide calls matters.
 */
package com.dorvobex.disable_tour_star

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class MainActivity: io.flutter.app.FlutterActivity() {

    /**
     * Lets code inside anonymous listener objects reach the activity, because `this` there refers
     * to the listener.
     */
    private val self = this
    private val logTag = "Android MainActivity"

    /**
     * This channel name and the method and argument keys below must match exactly what the caller
     * sends. A mismatch lands in no branch or yields a null argument.
     */
    private val channelName = "flutter.native/helper"
    private val actionViewKey = "intentActionView"
    private val actionDialKey = "intentActionDial"
    private val actionMarketKey = "intentActionMarket"
    private val actionNaviMapKey = "intentActionNaviMap"
    private val urlKey = "INTENT_KEY_URL"
    private val telNumKey = "INTENT_KEY_TEL_NUM"
    private val actionInitProgressBarKey = "intentActionInitProgressBar"
    private val actionShowProgressBarKey = "intentActionShowProgressBar"
    private val myLatKey = "INTENT_KEY_MY_LAT"
    private val myLngKey = "INTENT_KEY_MY_LNG"
    private val itemLatKey = "INTENT_KEY_ITEM_LAT"
    private val itemLngKey = "INTENT_KEY_ITEM_LNG"
    private val titleKey = "INTENT_KEY_TITLE"
    private val colorKey = "INTENT_KEY_COLOR"
    private val progressFlagKey = "INTENT_KEY_PROGRESS_FLAG"

    private lateinit var firstProgressParent: FrameLayout
    private lateinit var loadProgressParent: FrameLayout
    /**
     * Computed on each read. It is returned to the caller by the helloFromNativeCode branch.
     */
    private val helloMessage: String
        get() = "Hello from Native Android Code"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Captures the color before it is overwritten so the layout listener can put it back. It
        // stays 0 below Lollipop, where it is never read.
        var originColor = 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            originColor = window.statusBarColor
            window.statusBarColor = 0xff2d98e7.toInt()
        }

        GeneratedPluginRegistrant.registerWith(this)

        // Restore the original status bar color once the first layout pass is done
        flutterView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing the listener first makes the body run only on the first layout pass.
                // Otherwise every later layout would reset the window flags and status bar color
                // again.
                flutterView.viewTreeObserver.removeOnGlobalLayoutListener(this)

                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.statusBarColor = originColor
                }
            }
        })

        // Every branch replies with success. A method name not matched by any branch gets no reply
        // at all.
        MethodChannel(flutterView, channelName).setMethodCallHandler(object : MethodChannel.MethodCallHandler {
            override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {

                // The dialog's buttons do nothing beyond closing it. The message is returned at
                // once, without waiting for the user.
                if (call.method == "helloFromNativeCode") {
                    val msg = helloMessage

                    LogHelper.debug(logTag, "helloFromNativeCode")
                    val alertDialog = AlertDialog.Builder(self)
                    alertDialog.setTitle("타이틀")
                    alertDialog.setMessage("메세지")
                    alertDialog.setPositiveButton(android.R.string.yes, NoOpYesClickListener)
                    alertDialog.setNegativeButton(android.R.string.no, NoOpNoClickListener)
                    alertDialog.show()

                    result.success(msg)

                } else if (call.method == actionViewKey) {
                    // A missing URL skips the launch but still replies success. startActivity is
                    // not guarded, so a URL that no app handles throws here.
                    val url: String? = call.argument<String>(urlKey)
                    if(url != null) {
                        LogHelper.debug(logTag, "url : " + url)
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                    }
                    result.success(null)

                } else if (call.method == actionDialKey) {
                    val telNum: String? = call.argument<String>(telNumKey)
                    if(telNum != null) {
                        LogHelper.debug(logTag, "telNum : " + telNum)
                        // ACTION_DIAL only opens the dialer with the number filled in and places
                        // no call. For example, "0101234" becomes "tel:0101234".
                        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$telNum"))
                        startActivity(intent)
                    }
                    result.success(null)

                } else if (call.method == actionMarketKey) {
                    val appPackageName = packageName // getPackageName() from Context or Activity object
                    try {
                        // If no store app handles the market scheme, the ActivityNotFoundException
                        // falls through to the web store page for the same package id.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
                    } catch (anfe: android.content.ActivityNotFoundException) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
                    }

                    result.success(null)

                } else if (call.method == actionNaviMapKey) {
                    Log.d(logTag, "call : " + call)
                    val myLat: String? = call.argument<String>(myLatKey)
                    val myLng: String? = call.argument<String>(myLngKey)
                    val itemLat: String? = call.argument<String>(itemLatKey)
                    val itemLng: String? = call.argument<String>(itemLngKey)
                    val title: String? = call.argument<String>(titleKey)
                    val titleColor: String? = call.argument<String>(colorKey)

                    Log.d(logTag, "myLat1 : " + myLat)
                    Log.d(logTag, "myLng1 : " + myLng)

                    // title, the item coordinates and the color must be present, or `!!` throws
                    // before the reply is sent. The user's own coordinates may be null.
                    showMapChooserDialog(title!!, itemLat!!, itemLng!!, myLat, myLng, titleColor!!)
                    result.success(null)
                } else if (call.method == actionInitProgressBarKey) {
                    Log.d(logTag, "call : " + call)
                    val colorStr: String? = call.argument<String>(colorKey)
                    val isStart: String? = call.argument<String>(progressFlagKey)

                    Log.d(logTag, "isStart : " + isStart)
                    Log.d(logTag, "colorStr : " + colorStr)
                    // Only the exact string "Y" starts the overlay. Any other value, including
                    // null, hides it.
                    toggleFirstProgress(isStart == "Y", colorStr!!)

                    result.success(null)
                } else if (call.method == actionShowProgressBarKey) {
                    Log.d(logTag, "call : " + call)
                    val isLoading: String? = call.argument<String>(progressFlagKey)
                    val colorStr: String? = call.argument<String>(colorKey)

                    Log.d(logTag, "isLoading : " + isLoading)
                    Log.d(logTag, "colorStr : " + colorStr)
                    // As above, "Y" shows the overlay and anything else hides it. The color must
                    // be present even when hiding.
                    toggleLoadProgress(isLoading == "Y", colorStr!!)

                    result.success(null)
                }
            }
        })
    }

    /**
     * Builds a three-item chooser dialog, and the clicked index picks how the coordinates are
     * turned into a URI and launched. Coordinates are passed through as strings, unchecked. myLat
     * and myLng decide between a route from the user's position and a plain place view.
     */
    private fun showMapChooserDialog(title: String, itemLat: String, itemLng: String, myLat: String?, myLng: String?, titleColor: String) {
        print("myLat : $myLat, myLng : $myLng")
        // titleColor must be a Color.parseColor string such as "#RRGGBB" or "#AARRGGBB", or this
        // throws IllegalArgumentException.
        val colorSpan = ForegroundColorSpan(Color.parseColor(titleColor))
        val sb = SpannableStringBuilder("길찾기")
        // The title string has three characters, so the span from 0 to 3 colors the whole title.
        sb.setSpan(colorSpan, 0, 3, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        val b = AlertDialog.Builder(ContextThemeWrapper(this@MainActivity, android.R.style.Theme_DeviceDefault_Light))
        b.setTitle(sb)
        // The position of each label in this array is the `which` index tested in onClick: 0, 1,
        // and anything else for the last item.
        b.setItems(arrayOf(buildMapChoiceLabel("Google Map"), buildMapChoiceLabel("네이버 지도"), buildMapChoiceLabel("카카오 맵")), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                if (which == 0) { // Google Maps
                    // For item 37.5,127.0 titled "A B", this gives "geo:37.5,127.0?q=A%20B".
                    var url = "geo:" + itemLat + "," + itemLng + "?q=" + Uri.encode(title)
                    try {
                        var intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.addCategory(Intent.CATEGORY_LAUNCHER)
                        // With an explicit class, a missing package makes startActivity throw,
                        // which sends control to the second package and finally to the toast.
                        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
                        startActivity(intent)
                    } catch (e: java.lang.Exception) {
                        print("startActivity e : $e")
                        try {
                            //구글 맵을 실행할 수 없을 경우
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent.addCategory(Intent.CATEGORY_LAUNCHER)
                            intent.setClassName("com.google.android.apps.mapslite", "com.google.android.maps.MapsActivity")
                            startActivity(intent)
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                            Toast.makeText(self, "알수 없는 이유로 구글 맵을 실행할 수 없습니다.", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else if (which == 1) { // Naver Maps

                    val appname = packageName
                    try {
                        // URLEncoder applies form encoding, so spaces become '+' rather than
                        // "%20".
                        val myName = URLEncoder.encode("내 위치", "UTF-8")
                        val itemName = URLEncoder.encode(title, "UTF-8")
                        var url = ""
                        // The route form is used only when both own coordinates are non-null and
                        // non-empty. If myLat is "37.5" but myLng is "", the place form is used.
                        if (myLat != null && myLat.isNotEmpty() && myLng != null && myLng.isNotEmpty()) {
                            url = "nmap://route/car?option=11&slat=$myLat&slng=$myLng&sname=$myName&dlat=$itemLat&dlng=$itemLng&dname=$itemName&appname=$appname"
                        } else {
                            url = "nmap://place?lat=$itemLat&lng=$itemLng&name=$itemName&appname=$appname"
                        }
                        var intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        // If no installed activity can take the URI, the store page opens instead.
                        // The return then ends only this click handler.
                        val resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                        if (resolveInfo == null || resolveInfo.isEmpty()) {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.nhn.android.nmap")))
                            return
                        }
                        startActivity(intent)
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    }

                } else { // Daum Maps
                    var url = ""
                    // Same test as the second branch: both own coordinates must be non-empty to
                    // build a route.
                    if (myLat != null && myLat.length > 0 && myLng != null && myLng.length > 0) {
                        url = "daummaps://route?sp=" + myLat + "," + myLng + "&ep=" + itemLat + "," + itemLng + "&by=CAR"
                    } else {
                        // Without the user's position, this falls back to a search for the encoded
                        // title near the item's point.
                        url = "daummaps://search?q=" + Uri.encode(title) + "&p=" + itemLat + "," + itemLng
                    }

                    var intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    val resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                    if (resolveInfo == null || resolveInfo.isEmpty()) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.daum.android.map")))
                        return
                    }
                    startActivity(intent)
                }
            }
        })
        val dialog = b.create()

        dialog.show()
    }

    /**
     * Each call with flag true builds a new overlay and overwrites the field, so the field then
     * points only to the newest overlay. A call with flag false must follow a true call, or
     * reading the lateinit field throws UninitializedPropertyAccessException.
     */
    private fun toggleFirstProgress(flag: Boolean, color: String) {
        if (flag) {
            firstProgressParent = FrameLayout(self)
            val flParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            val bgView = View(self)
            bgView.layoutParams = flParams
            bgView.setBackgroundColor(resources.getColor(android.R.color.black))
            bgView.alpha = 0.35f
            firstProgressParent.addView(bgView)

            val progressBar = ProgressBar(ContextThemeWrapper(this@MainActivity, android.R.style.Theme_DeviceDefault_Light))
            // The color must be a string that Color.parseColor accepts, or this throws. MULTIPLY
            // tints the spinner drawable.
            progressBar.indeterminateDrawable
                    .setColorFilter(Color.parseColor(color), PorterDuff.Mode.MULTIPLY)

            firstProgressParent.addView(progressBar)

            // The cast works only after addView, because the FrameLayout assigns its default
            // FrameLayout.LayoutParams there. Before that, layoutParams is null.
            val progressParams = progressBar.layoutParams as FrameLayout.LayoutParams
            progressParams.width = FrameLayout.LayoutParams.MATCH_PARENT
            progressParams.height = FrameLayout.LayoutParams.WRAP_CONTENT
            progressParams.gravity = Gravity.CENTER

            // addContentView places the overlay above the existing content, so the dimmed
            // background covers the whole screen.
            addContentView(firstProgressParent, flParams)
        } else {
            // The overlay is removed only if it is still attached. It is not recreated until the
            // next true call.
            val parent = firstProgressParent.parent as? ViewGroup
            parent?.removeView(firstProgressParent)
        }
    }

    /**
     * The overlay is created and attached once. Later calls only switch its visibility, so the
     * color given on later calls is ignored.
     */
    private fun toggleLoadProgress(flag: Boolean, color: String) {
        // The overlay is built once and then only shown or hidden
        if (!this::loadProgressParent.isInitialized) {
            loadProgressParent = FrameLayout(this)
            val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Starts hidden, so the first call shows it only when flag is true.
            loadProgressParent.visibility = View.GONE

            val bgView = View(this)
            bgView.layoutParams = layoutParams
            bgView.setBackgroundColor(resources.getColor(android.R.color.black))
            bgView.alpha = 0.35f
            loadProgressParent.addView(bgView)

            val progressBar = ProgressBar(ContextThemeWrapper(this@MainActivity, android.R.style.Theme_DeviceDefault_Light))
            progressBar.indeterminateDrawable
                    .setColorFilter(Color.parseColor(color), PorterDuff.Mode.MULTIPLY)

            loadProgressParent.addView(progressBar)

            val progressParams = progressBar.layoutParams as FrameLayout.LayoutParams
            progressParams.width = FrameLayout.LayoutParams.MATCH_PARENT
            progressParams.height = FrameLayout.LayoutParams.WRAP_CONTENT
            progressParams.gravity = Gravity.CENTER

            addContentView(loadProgressParent, layoutParams)
        }

        if (flag) {
            loadProgressParent.visibility = View.VISIBLE
        } else {
            loadProgressParent.visibility = View.GONE
        }
    }

    /**
     * Appends a second line after "\r\n" and then gray-colors and shrinks that line to 70%. For
     * "Google Map" (10 characters), the line break takes 2, so the span starts at index 12. That
     * holds only while the label itself has no "선", because indexOf finds the first one.
     */
    private fun buildMapChoiceLabel(label: String): SpannableStringBuilder {
        var label = label
        label += "\r\n선택 시 앱이 설치되어 있는 경우 앱이 실행되고, 없을 경우 Google Play로 이동합니다."
        val colorSpan = ForegroundColorSpan(Color.GRAY)
        val sb = SpannableStringBuilder(label)
        sb.setSpan(colorSpan, label.indexOf("선"), label.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        sb.setSpan(RelativeSizeSpan(0.7f), label.indexOf("선"), label.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        return sb
    }
}
