package de.braretix.notificationservice.mobile.persistence.model

import de.braretix.notificationservice.persistence.model.DbAuditModel
import de.braretix.notificationservice.persistence.model.DbDeliveryStatusId
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import jakarta.persistence.Table
import java.util.UUID

/**
 * A delivery state that was deleted, kept so that mobile clients can sync the removal.
 */
@Entity
@Table(name = "DeletedDeliveryStatusForSync")
@IdClass(DbDeliveryStatusId::class)
data class DbDeletedDeliveryStatusForSync(
    @Id
    var notificationId: UUID,
    @Id
    var receiverId: String,
) : DbAuditModel()
