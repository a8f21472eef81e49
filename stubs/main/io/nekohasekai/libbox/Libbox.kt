/* Stand-in for libbox's entry points: it keeps the setup options and the locale it is given. */
package io.nekohasekai.libbox

object Libbox {
    @Volatile
    var setupOptions: SetupOptions? = null
        private set

    @Volatile
    var locale: String? = null
        private set

    @JvmStatic
    fun setup(options: SetupOptions) {
        setupOptions = options
    }

    @JvmStatic
    fun setLocale(value: String) {
        locale = value
    }
}
