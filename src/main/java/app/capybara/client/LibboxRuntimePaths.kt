/*
 * Gives libbox its directories: the base and working directories are both filesDir and the temp
 * directory is cacheDir, each created if missing, with any mkdirs failure ignored.
 */
package app.capybara.client

import android.content.Context
import java.io.File

object LibboxRuntimePaths {
    fun baseDir(context: Context): File {
        return context.filesDir.also { it.mkdirs() }
    }

    fun workingDir(context: Context): File {
        return baseDir(context)
    }

    fun tempDir(context: Context): File {
        return context.cacheDir.also { it.mkdirs() }
    }
}
