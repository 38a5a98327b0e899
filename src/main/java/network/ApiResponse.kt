/*
 * Holds the four string fields of a server answer. They have no setters, so Gson fills them by
 * reflection and callers read them only through the accessor functions.
 */
package network

/** The server's answer to a request: its status, message, localized message and the user's language. */
class ApiResponse {
    private var status: String? = null
    private var message: String? = null
    private var localizedMessage: String? = null
    private var language: String? = null

    fun status(): String? = status
    fun message(): String? = message
    fun localizedMessage(): String? = localizedMessage
    fun language(): String? = language
}
