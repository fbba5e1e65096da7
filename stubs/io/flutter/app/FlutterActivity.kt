// Plain stand-in for Flutter's engine (first Android embedding): no Dart runs here. It shows a
// FlutterView as the content and is the registry that GeneratedPluginRegistrant takes.
package io.flutter.app

import android.app.Activity
import android.os.Bundle
import io.flutter.plugin.common.PluginRegistry
import io.flutter.view.FlutterView

open class FlutterActivity : Activity(), PluginRegistry {

    lateinit var flutterView: FlutterView
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterView = FlutterView(this)
        setContentView(flutterView)
    }
}
