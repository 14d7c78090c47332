/*
 * Signals a failed Juno login with an ErrorCode. Only LICENSE_EXPIRED and LICENSE_INVALID count as
 * fatal license errors.
 */
package de.braretix.notificationservice.exception

class JunoLoginException(val errorCode: ErrorCode) : RuntimeException("Juno login failed with $errorCode") {

    enum class ErrorCode {
        LICENSE_NOT_FOUND, LICENSE_EXPIRED, LICENSE_INVALID, OTHER
    }

    val isFatalLicenseError: Boolean
        get() = errorCode == ErrorCode.LICENSE_EXPIRED || errorCode == ErrorCode.LICENSE_INVALID

}
