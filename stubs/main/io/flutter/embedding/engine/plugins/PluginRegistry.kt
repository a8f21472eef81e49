/*
 * Stand-in for Flutter's plugin registry: an added plugin is attached to the engine at once and to
 * the activity when there is one; activity results go to the listeners until one consumes them.
 */
package io.flutter.embedding.engine.plugins

import android.app.Activity
import android.content.Intent
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

class PluginRegistry(private val messenger: BinaryMessenger) {
    private val plugins = mutableListOf<FlutterPlugin>()
    private var activityBinding: ActivityPluginBinding? = null

    fun add(plugin: FlutterPlugin) {
        plugins.add(plugin)
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(messenger))
        activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
    }

    fun attachToActivity(activity: Activity) {
        val binding = ActivityPluginBinding(activity)
        activityBinding = binding
        plugins.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(binding) }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        activityBinding?.listeners?.toList()?.any { it.onActivityResult(requestCode, resultCode, data) } ?: false

    fun removeAll() {
        if (activityBinding != null) {
            plugins.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
            activityBinding = null
        }
        plugins.forEach { it.onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding(messenger)) }
        plugins.clear()
    }
}
