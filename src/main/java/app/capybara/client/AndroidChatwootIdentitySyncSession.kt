/*
 * A small state machine that turns bridge events into actions for one identity sync attempt. It
 * stays pending until success, failure, timeout or cancel, and after that every call returns None.
 * The identity is injected once, on the first Loaded event, and confirmations or token updates
 * only count after that.
 */
package app.capybara.client

class AndroidChatwootIdentitySyncSession(
    private val expectedContact: AndroidChatwootExpectedContact,
) {
    /**
     * Set on the first Loaded event; confirmation events before it are ignored, and later Loaded
     * events do not inject again.
     */
    private var didInjectIdentity = false

    var isPending = true
        private set

    fun cancel(): AndroidChatwootSyncAction {
        if (!isPending) return AndroidChatwootSyncAction.None
        isPending = false
        return AndroidChatwootSyncAction.Cancelled
    }

    fun timeout(): AndroidChatwootSyncAction = fail()

    fun handle(event: AndroidChatwootBridgeEvent): AndroidChatwootSyncAction {
        if (!isPending) return AndroidChatwootSyncAction.None

        return when (event) {
            is AndroidChatwootBridgeEvent.Loaded -> {
                if (didInjectIdentity) {
                    AndroidChatwootSyncAction.None
                } else {
                    didInjectIdentity = true
                    AndroidChatwootSyncAction.InjectIdentity
                }
            }
            is AndroidChatwootBridgeEvent.ContactConfirmationUnavailable ->
                if (didInjectIdentity) {
                    AndroidChatwootSyncAction.RetryConfirmation
                } else {
                    AndroidChatwootSyncAction.None
                }
            is AndroidChatwootBridgeEvent.AuthTokenUpdated ->
                if (didInjectIdentity) {
                    AndroidChatwootSyncAction.RetryConfirmation
                } else {
                    AndroidChatwootSyncAction.None
                }
            // SET_USER_ERROR ends the session as Failed, even before injection.
            AndroidChatwootBridgeEvent.SetUserError -> fail()
            is AndroidChatwootBridgeEvent.ContactConfirmation -> {
                if (!didInjectIdentity) {
                    AndroidChatwootSyncAction.None
                } else {
                    // The identifier must match exactly, while name and email only need to be
                    // present when required; for example, requiresName=false accepts
                    // hasName=false.
                    val matches = event.identifier == expectedContact.identifier &&
                        (!expectedContact.requiresName || event.hasName) &&
                        (!expectedContact.requiresEmail || event.hasEmail)
                    if (matches) {
                        isPending = false
                        AndroidChatwootSyncAction.Succeeded
                    } else {
                        // A mismatch keeps the session pending and asks for another confirmation.
                        AndroidChatwootSyncAction.RetryConfirmation
                    }
                }
            }
        }
    }

    /**
     * Shared by timeout and SetUserError; it returns Failed only once.
     */
    private fun fail(): AndroidChatwootSyncAction {
        if (!isPending) return AndroidChatwootSyncAction.None
        isPending = false
        return AndroidChatwootSyncAction.Failed
    }
}
