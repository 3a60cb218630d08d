/*
 * Maps Ktor status code names to their numeric code and reason phrase.
 */
package io.ktor.ide.oas

/**
 * status holds the numeric code as a string, and description holds the reason phrase.
 */
data class HttpStatusCode(val status: String, val description: String)

/**
 * Each entry's text is split at its first space, so reason phrases of several words stay whole.
 * For example, "404 Not Found" gives status 404 and description Not Found, and "505 HTTP Version
 * Not Supported" gives 505 and HTTP Version Not Supported. Keys are the names as written in code,
 * such as NotFound, so lookups go by name; finding the name for a numeric code means scanning the
 * values. If a name appeared twice, associate would keep its last entry. The status stays a
 * string, so comparing it with a number needs a conversion first.
 */
val ktorStatusCodes: Map<String, HttpStatusCode> = listOf(
  "Continue" to "100 Continue", "SwitchingProtocols" to "101 Switching Protocols", "Processing" to "102 Processing",
  "OK" to "200 OK", "Created" to "201 Created", "Accepted" to "202 Accepted",
  "NonAuthoritativeInformation" to "203 Non-Authoritative Information", "NoContent" to "204 No Content",
  "ResetContent" to "205 Reset Content", "PartialContent" to "206 Partial Content", "MultiStatus" to "207 Multi-Status",
  "MultipleChoices" to "300 Multiple Choices", "MovedPermanently" to "301 Moved Permanently", "Found" to "302 Found",
  "SeeOther" to "303 See Other", "NotModified" to "304 Not Modified", "UseProxy" to "305 Use Proxy",
  "SwitchProxy" to "306 Switch Proxy", "TemporaryRedirect" to "307 Temporary Redirect",
  "PermanentRedirect" to "308 Permanent Redirect", "BadRequest" to "400 Bad Request", "Unauthorized" to "401 Unauthorized",
  "PaymentRequired" to "402 Payment Required", "Forbidden" to "403 Forbidden", "NotFound" to "404 Not Found",
  "MethodNotAllowed" to "405 Method Not Allowed", "NotAcceptable" to "406 Not Acceptable",
  "ProxyAuthenticationRequired" to "407 Proxy Authentication Required", "RequestTimeout" to "408 Request Timeout",
  "Conflict" to "409 Conflict", "Gone" to "410 Gone", "LengthRequired" to "411 Length Required",
  "PreconditionFailed" to "412 Precondition Failed", "PayloadTooLarge" to "413 Payload Too Large",
  "RequestURITooLong" to "414 Request-URI Too Long", "UnsupportedMediaType" to "415 Unsupported Media Type",
  "RequestedRangeNotSatisfiable" to "416 Requested Range Not Satisfiable", "ExpectationFailed" to "417 Expectation Failed",
  "UnprocessableEntity" to "422 Unprocessable Entity", "Locked" to "423 Locked", "FailedDependency" to "424 Failed Dependency",
  "TooEarly" to "425 Too Early", "UpgradeRequired" to "426 Upgrade Required", "TooManyRequests" to "429 Too Many Requests",
  "RequestHeaderFieldTooLarge" to "431 Request Header Fields Too Large", "InternalServerError" to "500 Internal Server Error",
  "NotImplemented" to "501 Not Implemented", "BadGateway" to "502 Bad Gateway", "ServiceUnavailable" to "503 Service Unavailable",
  "GatewayTimeout" to "504 Gateway Timeout", "VersionNotSupported" to "505 HTTP Version Not Supported",
  "VariantAlsoNegotiates" to "506 Variant Also Negotiates", "InsufficientStorage" to "507 Insufficient Storage",
).associate { (name, text) -> name to HttpStatusCode(text.substringBefore(' '), text.substringAfter(' ')) }
