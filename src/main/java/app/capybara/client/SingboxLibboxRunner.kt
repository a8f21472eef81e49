/*
 * Finds a bridge class by name through reflection and calls its static start and stop methods, so
 * the app still runs when that class is not bundled. The running flag follows those calls.
 * isAvailable and start both require the bridge class and the Libbox class to be loadable.
 */
package app.capybara.client

import android.content.Context
import android.util.Log

object SingboxLibboxRunner {
    private const val TAG = "Capybara"
    private const val LIBBOX_CLASS = "io.nekohasekai.libbox.Libbox"
    private const val BRIDGE_CLASS = "app.capybara.client.SingboxLibboxBridge"

    @Volatile
    private var running = false

    fun isAvailable(): Boolean = findBridgeClass() != null && hasLibboxClass()

    fun isRunning(): Boolean = running

    fun start(context: Context, configPath: String): Boolean {
        val bridge = findBridgeClass()
        if (bridge == null) {
            Log.e(TAG, "Missing $BRIDGE_CLASS. Bundle official sing-box libbox before Android runtime testing.")
            return false
        }
        if (!hasLibboxClass()) {
            Log.e(TAG, "Missing $LIBBOX_CLASS from official sing-box libbox artifact")
            return false
        }

        return try {
            // Needs a public static start(Context, String). The null receiver given to invoke
            // means a static call.
            val startMethod = bridge.getMethod("start", Context::class.java, String::class.java)
            val result = startMethod.invoke(null, context, configPath)
            // A result that is null or not Boolean counts as success, so a bridge method with no
            // return value leaves running true.
            running = result as? Boolean ?: true
            running
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start sing-box libbox bridge", e)
            false
        }
    }

    fun stop() {
        val bridge = findBridgeClass()
        if (bridge != null) {
            try {
                val stopMethod = bridge.getMethod("stop")
                stopMethod.invoke(null)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to stop sing-box libbox bridge", e)
            }
        }
        // Cleared even when the bridge is missing or its stop call threw.
        running = false
    }

    private fun findBridgeClass(): Class<*>? {
        return try {
            Class.forName(BRIDGE_CLASS)
        } catch (_: ClassNotFoundException) {
            null
        }
    }

    private fun hasLibboxClass(): Boolean {
        return try {
            Class.forName(LIBBOX_CLASS)
            true
        } catch (_: ClassNotFoundException) {
            false
        }
    }
}
