/* Stand-in for Flutter's activity binding: the activity and its result listeners. */
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener

class ActivityPluginBinding(val activity: Activity) {
    internal val listeners = mutableListOf<ActivityResultListener>()

    fun addActivityResultListener(listener: ActivityResultListener) {
        listeners.add(listener)
    }

    fun removeActivityResultListener(listener: ActivityResultListener) {
        listeners.remove(listener)
    }
}
