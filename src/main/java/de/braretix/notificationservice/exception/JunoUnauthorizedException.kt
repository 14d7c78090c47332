/*
 * Signals that Juno answered a request with HTTP 401.
 */
package de.braretix.notificationservice.exception

class JunoUnauthorizedException : RuntimeException("Juno returned 401 Unauthorized")
