/*
 * Exception that Spring maps to an HTTP 401 response when a handler lets it escape.
 */
package de.braretix.notificationservice.exception

import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.ResponseStatus

@ResponseStatus(HttpStatus.UNAUTHORIZED)
class UnauthorizedException(msg: String) : RuntimeException(msg)
