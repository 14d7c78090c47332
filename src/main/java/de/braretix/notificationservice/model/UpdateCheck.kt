/*
 * Result of an update poll, with its check time and two poll intervals.
 */
package de.braretix.notificationservice.model

import java.time.Instant

data class UpdateCheck(
    val updatesAvailable: Boolean,
    val checkedAt: Instant,
    val localPollInterval: Int,
    val defaultPollInterval: Int,
)
