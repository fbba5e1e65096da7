// Plain stand-in for the registrant that Flutter's tool writes for this app, which uses no plugin.
package io.flutter.plugins

import io.flutter.plugin.common.PluginRegistry

object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(registry: PluginRegistry) {
    }
}
