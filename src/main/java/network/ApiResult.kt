package network

/** The server's answer carrying data. */
class ApiResult<T> {
    var status: String? = null
    var data: T? = null
}
