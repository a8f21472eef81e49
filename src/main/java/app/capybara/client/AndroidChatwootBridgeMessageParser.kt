/*
 * Turns a raw string message from the web page into an AndroidChatwootBridgeEvent, or returns null
 * when the message should be ignored. parse first checks the widget state and the sender's origin.
 * It then picks one of two JSON payload readers by prefix, and each reader switches on the "event"
 * field. Malformed JSON, an unknown event or a missing field yields null instead of throwing.
 */
package app.capybara.client

import java.util.Locale
import org.json.JSONObject

object AndroidChatwootBridgeMessageParser {
    const val CHATWOOT_PREFIX = "chatwoot-widget:"
    const val NATIVE_PREFIX = "capybara-chatwoot-native:"

    fun parse(
        message: String?,
        isWidgetOpen: Boolean,
        sourceOrigin: String,
        allowedOrigin: String,
    ): AndroidChatwootBridgeEvent? {
        if (!isWidgetOpen ||
            normalizedOrigin(sourceOrigin) != normalizedOrigin(allowedOrigin) ||
            message.isNullOrEmpty()
        ) return null

        return when {
            message.startsWith(CHATWOOT_PREFIX) -> parseChatwootPayload(
                message.removePrefix(CHATWOOT_PREFIX),
            )
            message.startsWith(NATIVE_PREFIX) -> parseNativePayload(
                message.removePrefix(NATIVE_PREFIX),
            )
            else -> null
        }
    }

    private fun parseChatwootPayload(payload: String): AndroidChatwootBridgeEvent? {
        val json = jsonObject(payload) ?: return null
        return when (json.optString("event")) {
            "loaded" -> AndroidChatwootBridgeEvent.Loaded(
                json.optJSONObject("config")?.opt("authToken").nonEmptyText(),
            )
            "error" -> if (json.optString("errorType") == "SET_USER_ERROR") {
                AndroidChatwootBridgeEvent.SetUserError
            } else {
                null
            }
            "setAuthCookie" -> json.optJSONObject("data")
                ?.opt("widgetAuthToken")
                .nonEmptyText()
                ?.let(AndroidChatwootBridgeEvent::AuthTokenUpdated)
            else -> null
        }
    }

    private fun parseNativePayload(payload: String): AndroidChatwootBridgeEvent? {
        val json = jsonObject(payload) ?: return null
        when (json.optString("event")) {
            "contact-confirmation-unavailable" ->
                return AndroidChatwootBridgeEvent.ContactConfirmationUnavailable
            "contact-confirmation" -> {
                val contact = json.optJSONObject("contact") ?: return null
                val identifier = contact.opt("identifier").nonEmptyText() ?: return null
                // The flags must be real JSON booleans; a string such as "true" fails the cast and
                // drops the whole confirmation.
                val hasName = contact.opt("has_name") as? Boolean ?: return null
                val hasEmail = contact.opt("has_email") as? Boolean ?: return null
                return AndroidChatwootBridgeEvent.ContactConfirmation(
                    identifier = identifier,
                    hasName = hasName,
                    hasEmail = hasEmail,
                )
            }
            else -> return null
        }
    }

    /**
     * JSONObject throws on unparseable text or on input that is not an object, such as an array;
     * either case becomes null.
     */
    private fun jsonObject(payload: String): JSONObject? = try {
        JSONObject(payload)
    } catch (e: Exception) {
        null
    }

    /**
     * Accepts only strings and trims them; whitespace-only text or non-string values such as
     * numbers give null.
     */
    private fun Any?.nonEmptyText(): String? = (this as? String)
        ?.trim()
        ?.takeIf(String::isNotEmpty)

    private fun normalizedOrigin(origin: String): String = origin
        .trim()
        .trimEnd('/')
        .lowercase(Locale.ROOT)
}
