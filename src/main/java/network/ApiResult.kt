/*
 * A generic wrapper whose data stays null until Gson fills it.
 */
package network

/** The server's answer carrying data. */
class ApiResult<T> {
    var data: T? = null
}
