package de.braretix.notificationservice.exception

import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.ResponseStatus

/**
 * The sync token is older than the kept changes; the client has to sync in full.
 */
@ResponseStatus(HttpStatus.GONE)
class DeprecatedChangesException : RuntimeException("Sync token is too old, a full sync is required")
