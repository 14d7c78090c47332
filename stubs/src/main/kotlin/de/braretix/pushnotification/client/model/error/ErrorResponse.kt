// Stand-in for the maker's push notification client models (not served by any registry), written
// from the service's calls: the gateway's error answer.
package de.braretix.pushnotification.client.model.error

enum class ErrorCode {
    LICENSE_INVALID,
    LICENSE_EXPIRED,
    INTERNAL,
}

data class ErrorResponse(
    val code: ErrorCode,
    val message: String? = null,
)
