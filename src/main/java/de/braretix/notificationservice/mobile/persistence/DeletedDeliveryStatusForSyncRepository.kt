/*
 * Reads and prunes the deletion records kept for mobile sync, keyed by notification and receiver.
 */
package de.braretix.notificationservice.mobile.persistence

import de.braretix.notificationservice.mobile.persistence.model.DbDeletedDeliveryStatusForSync
import de.braretix.notificationservice.persistence.model.DbDeliveryStatusId
import java.time.Instant
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.stereotype.Repository

@Repository
interface DeletedDeliveryStatusForSyncRepository : JpaRepository<DbDeletedDeliveryStatusForSync, DbDeliveryStatusId> {
    /**
     * Derived query with a strict comparison: a record stamped exactly at since is not returned.
     */
    fun findByReceiverIdAndUpdatedAtGreaterThan(receiverId: String, since: Instant): List<DbDeletedDeliveryStatusForSync>

    /**
     * Bulk JPQL delete: it bypasses entity lifecycle callbacks and returns the number of rows
     * removed.
     */
    @Modifying
    @Query("DELETE FROM DbDeletedDeliveryStatusForSync d WHERE d.createdAt < :before")
    fun deleteByCreatedAtLessThan(before: Instant): Int
}
