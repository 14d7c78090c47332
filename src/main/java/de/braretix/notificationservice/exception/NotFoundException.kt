/*
 * Exception that Spring maps to an HTTP 404 response; it is open so it can be subclassed.
 */
package de.braretix.notificationservice.exception

import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.ResponseStatus

@ResponseStatus(HttpStatus.NOT_FOUND)
open class NotFoundException(msg: String) : RuntimeException(msg)
