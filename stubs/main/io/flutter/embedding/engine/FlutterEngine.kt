/*
 * Stand-in for Flutter's engine: one messenger that keeps the channels' handlers by name, and the
 * plugin registry.
 */
package io.flutter.embedding.engine

import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry(dartExecutor.binaryMessenger)

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
