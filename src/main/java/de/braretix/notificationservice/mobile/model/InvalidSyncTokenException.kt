/*
 * An unchecked exception that holds only a cause; its message is taken from that cause.
 */
package de.braretix.notificationservice.mobile.model

class InvalidSyncTokenException(cause: Throwable) : RuntimeException(cause)
