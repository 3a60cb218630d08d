/*
 * Enumerates route kinds with their HTTP method strings. HANDLE and SSE also report GET.
 */
package io.ktor.ide

enum class RequestMethod(val method: String) {
    GET("GET"),
    HANDLE("GET"), // TODO: how we should view it?
    SSE("GET"),
    POST("POST"),
    PUT("PUT"),
    HEAD("HEAD"),
    PATCH("PATCH"),
    DELETE("DELETE"),
    OPTIONS("OPTIONS"),
    WEBSOCKET("WEBSOCKET"),
    UNKNOWN("UNKNOWN"),

    ;

    companion object {
        /**
         * Matches the upper-cased input against constant names, not method strings, so a null or
         * unmatched name gives UNKNOWN.
         */
        fun of(methodName: String?): RequestMethod {
            val methodUpperCase = methodName?.uppercase()
            return values().firstOrNull { it.name == methodUpperCase } ?: UNKNOWN
        }
    }
}
