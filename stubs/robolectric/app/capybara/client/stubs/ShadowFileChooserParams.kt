/*
 * Stand-in for the WebView provider's reading of a file chooser's result, which Robolectric lacks:
 * the chosen URI of a successful result, else null.
 */
package app.capybara.client.stubs

import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == android.app.Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}
