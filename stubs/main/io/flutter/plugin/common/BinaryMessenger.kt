/*
 * Stand-in for Flutter's messenger: no codec and no Dart. It keeps each channel's handler under the
 * channel's name, where the Dart side's stand-in (the example, the tests) finds it.
 */
package io.flutter.plugin.common

class BinaryMessenger {
    val methodHandlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    val streamHandlers = mutableMapOf<String, EventChannel.StreamHandler>()
}
