/* Stand-in for Flutter's plugin interface. */
package io.flutter.embedding.engine.plugins

import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /**
     * Flutter's binding also gives the application context; this one holds only the messenger.
     */
    class FlutterPluginBinding(val binaryMessenger: BinaryMessenger)
}
