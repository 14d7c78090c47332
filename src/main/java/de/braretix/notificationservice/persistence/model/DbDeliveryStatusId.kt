/*
 * Composite key; its fields must match DbDeliveryStatus's @Id names and types.
 */
package de.braretix.notificationservice.persistence.model

import jakarta.persistence.Embeddable

import java.util.UUID

@Embeddable
data class DbDeliveryStatusId(
        val notificationId: UUID,
        val receiverId: String
)
