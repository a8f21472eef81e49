/*
 * Small working replacement for androidx.core's splash screen: the activity's content is not drawn
 * while the keep-on-screen condition holds.
 */
package androidx.core.splashscreen

import android.app.Activity
import android.view.ViewTreeObserver

class SplashScreen private constructor(private val activity: Activity) {
    companion object {
        /**
         * Unlike androidx, which applies the post-splash theme here, this stub only wraps the
         * activity.
         */
        @JvmStatic
        fun Activity.installSplashScreen(): SplashScreen = SplashScreen(this)
    }

    fun interface KeepOnScreenCondition {
        fun shouldKeepOnScreen(): Boolean
    }

    fun setKeepOnScreenCondition(condition: KeepOnScreenCondition) {
        val content = activity.window.decorView
        content.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    if (condition.shouldKeepOnScreen()) return false
                    content.viewTreeObserver.removeOnPreDrawListener(this)
                    return true
                }
            },
        )
    }
}
