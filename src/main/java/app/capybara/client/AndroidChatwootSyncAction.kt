/*
 * Closed set of singleton sync actions; because the class is sealed, a `when` over it can be
 * checked as exhaustive.
 */
package app.capybara.client

sealed class AndroidChatwootSyncAction {
    data object None : AndroidChatwootSyncAction()

    data object InjectIdentity : AndroidChatwootSyncAction()

    data object Succeeded : AndroidChatwootSyncAction()

    data object RetryConfirmation : AndroidChatwootSyncAction()

    data object Failed : AndroidChatwootSyncAction()

    data object Cancelled : AndroidChatwootSyncAction()
}
