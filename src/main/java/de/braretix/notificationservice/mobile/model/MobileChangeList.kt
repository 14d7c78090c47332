/*
 * Pairs one batch of changes with the token for the next sync.
 */
package de.braretix.notificationservice.mobile.model

data class MobileChangeList(
    val changes: List<MobileChange>,
    val syncToken: MobileSyncToken,
)
