/*
 * Persists one notification's delivery state for one receiver, one row per pair, inheriting audit
 * fields from DbAuditModel.
 */
package de.braretix.notificationservice.persistence.model

import de.braretix.notificationservice.model.NotificationStatus

import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import jakarta.persistence.Table

import java.util.UUID

/**
 * Status is stored by enum name, so renaming a NotificationStatus constant breaks reading stored
 * rows.
 */
@Entity
@Table(name = "DeliveryStatus")
@IdClass(DbDeliveryStatusId::class)
data class DbDeliveryStatus(
        @Id
        var notificationId: UUID,
        @Id
        var receiverId: String,
        @Enumerated(EnumType.STRING)
        var status: NotificationStatus,
        var shouldTriggerMail: Boolean = true,
        var marked: Boolean = false) : DbAuditModel()
