/*
 * Typed events decoded from chat widget messages: Loaded may carry an auth token, and
 * ContactConfirmation reports which contact fields are present.
 */
package app.capybara.client

sealed class AndroidChatwootBridgeEvent {
    data class Loaded(val authToken: String?) : AndroidChatwootBridgeEvent()
    data object SetUserError : AndroidChatwootBridgeEvent()
    data class AuthTokenUpdated(val authToken: String) : AndroidChatwootBridgeEvent()
    data class ContactConfirmation(
        val identifier: String,
        val hasName: Boolean,
        val hasEmail: Boolean,
    ) : AndroidChatwootBridgeEvent()

    data object ContactConfirmationUnavailable : AndroidChatwootBridgeEvent()
}
