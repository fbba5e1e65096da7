// Plain stand-in for Flutter's engine: the registry that plugins are registered with.
package io.flutter.plugin.common

/**
 * Flutter's PluginRegistry declares registrarFor, hasPlugin and valuePublishedByPlugin; this stub
 * declares none.
 */
interface PluginRegistry
