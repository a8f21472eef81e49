/*
 * Outcome of opening the chat: Success, or Failure with a message.
 */
package app.capybara.client

sealed class AndroidChatwootOpenResult {
    data object Success : AndroidChatwootOpenResult()
    data class Failure(val message: String) : AndroidChatwootOpenResult()
}
