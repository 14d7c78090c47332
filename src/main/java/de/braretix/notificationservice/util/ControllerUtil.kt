/*
 * Reads the authenticated principal from Spring Security's thread-bound context and wraps its
 * string form as a ProfileId, throwing UnauthorizedException otherwise.
 */
package de.braretix.notificationservice.util

import de.braretix.notificationservice.exception.UnauthorizedException
import de.braretix.notificationservice.persistence.model.ProfileId
import org.springframework.security.core.context.SecurityContextHolder

object ControllerUtil {
    fun getCurrentProfileId(): ProfileId {
        val authentication = SecurityContextHolder.getContext().authentication
        // A null authentication and one that is present but not authenticated both fall through to
        // the exception branch.
        if (authentication?.isAuthenticated == true) {
            return ProfileId((authentication.principal ?: IllegalStateException("Expected principal not to be null.")).toString())
        } else {
            throw UnauthorizedException("You must be logged in to perform this request")
        }
    }
}
