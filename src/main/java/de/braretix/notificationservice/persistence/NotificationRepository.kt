/*
 * Stores notifications keyed by UUID alongside the delivery status rows that reference them.
 * findAllById loads through a named entity graph and findByIds builds on it in batches, while
 * deleteAllWithoutAnyDeliveryStatus removes notifications no status row points at.
 */
package de.braretix.notificationservice.persistence

import com.google.common.collect.ImmutableMap
import de.braretix.notificationservice.persistence.model.DbNotification
import org.springframework.data.jpa.repository.EntityGraph
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.stereotype.Repository
import java.util.UUID

@Repository
interface NotificationRepository : JpaRepository<DbNotification, UUID> {
    /**
     * Loads what the named graph declares together with the notifications; findByIds goes through
     * this override.
     */
    @EntityGraph("graph.Notification")
    override fun findAllById(ids: Iterable<UUID>): List<DbNotification>

    /**
     * Removes every notification that no status row references any longer, such as those left
     * after deleteByReceiverId, and returns the count.
     */
    @Modifying
    @Query(
        """
        DELETE FROM DbNotification notification
        WHERE NOT EXISTS (
            SELECT 1 FROM DbDeliveryStatus deliveryStatus
            WHERE deliveryStatus.notificationId = notification.id
        )
        """
    )
    fun deleteAllWithoutAnyDeliveryStatus(): Int

    fun deleteByTargetId(targetId: String): Int

    /**
     * Loads the notifications in batches of [MAX_IN_CLAUSE_PARAMS] ids; ids that are not stored are
     * absent from the map.
     */
    fun findByIds(ids: Set<UUID>): ImmutableMap<UUID, DbNotification> =
        ImmutableMap.copyOf(ids.chunked(MAX_IN_CLAUSE_PARAMS).flatMap { findAllById(it) }.associateBy { it.id })
}
