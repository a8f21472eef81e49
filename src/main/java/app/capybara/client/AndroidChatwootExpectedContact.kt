/*
 * Contact that a sync must see confirmed, with required name and email flags.
 */
package app.capybara.client

data class AndroidChatwootExpectedContact(
    val identifier: String,
    val requiresName: Boolean,
    val requiresEmail: Boolean,
)
