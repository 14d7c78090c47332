/*
 * Reads and updates per-receiver delivery status rows, each pointing at a DbNotification through
 * notificationId. Finders join the notification to return both together, paging by Pageable or
 * filtering by status, mark flag and timestamps, while @Modifying JPQL updates change status, mark
 * and mail flags in bulk and return the number of rows touched. Mail triggers are handled by three
 * calls: distinctReceivers finds receivers with pending triggers,
 * getStatusWithActiveTriggerForReceivers loads their rows and disableMailTriggers clears the flag
 * on given rows. Archive, mark, unmark and open updates set updatedAt from their argument, which
 * the since-based queries compare against.
 */
package de.braretix.notificationservice.persistence

import com.google.common.annotations.VisibleForTesting
import de.braretix.notificationservice.model.NotificationStatus
import de.braretix.notificationservice.persistence.model.DbDeliveryStatus
import de.braretix.notificationservice.persistence.model.DbDeliveryStatusCount
import de.braretix.notificationservice.persistence.model.DbDeliveryStatusId
import de.braretix.notificationservice.persistence.model.DbDeliveryStatusWithNotification
import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.transaction.annotation.Transactional
import java.time.Instant
import java.util.UUID

interface DeliveryStatusRepository : JpaRepository<DbDeliveryStatus, DbDeliveryStatusId> {
    @Query(
        """
        SELECT new de.braretix.notificationservice.persistence.model.DbDeliveryStatusWithNotification(deliveryStatus, notification)
        FROM DbDeliveryStatus deliveryStatus
        INNER JOIN DbNotification notification ON deliveryStatus.notificationId = notification.id
        WHERE deliveryStatus.receiverId = :receiverId
        """
    )
    /**
     * The inner join drops status rows whose notification is missing; paging and sorting come
     * entirely from the caller's Pageable.
     */
    fun findWithNotifications(receiverId: String, pageable: Pageable): Page<DbDeliveryStatusWithNotification>

    @Query(
        """
        SELECT new de.braretix.notificationservice.persistence.model.DbDeliveryStatusWithNotification(deliveryStatus, notification)
        FROM DbDeliveryStatus deliveryStatus
        INNER JOIN DbNotification notification ON deliveryStatus.notificationId = notification.id
        WHERE deliveryStatus.receiverId = :receiverId
        AND deliveryStatus.updatedAt > :since
        """
    )
    /**
     * The comparison is strict, so a row updated exactly at since is not returned; results are
     * unpaged.
     */
    fun findWithNotificationsUpdatedAfter(receiverId: String, since: Instant): List<DbDeliveryStatusWithNotification>

    @Query(
        """
        SELECT new de.braretix.notificationservice.persistence.model.DbDeliveryStatusWithNotification(deliveryStatus, notification)
        FROM DbDeliveryStatus deliveryStatus
        INNER JOIN DbNotification notification ON deliveryStatus.notificationId = notification.id
        WHERE deliveryStatus.receiverId = :receiverId
        AND deliveryStatus.status = :status
        AND notification.timestamp < :timestamp
        """
    )
    /**
     * Combines the status filter with notifications whose timestamp is strictly before the given
     * one.
     */
    fun findWithNotificationsBefore(
        receiverId: String,
        status: NotificationStatus,
        timestamp: Instant,
        pageable: Pageable
    ): Page<DbDeliveryStatusWithNotification>

    @Query(
        """
        SELECT deliveryStatus FROM DbDeliveryStatus deliveryStatus
        INNER JOIN DbNotification notification ON deliveryStatus.notificationId = notification.id
        WHERE deliveryStatus.receiverId = :receiverId
        AND deliveryStatus.status = 'OPEN'
        AND deliveryStatus.marked = false
        """
    )
    /**
     * Returns only OPEN rows that are not marked, and only those whose notification still exists
     * because of the inner join.
     */
    fun findAllOpenAndUnmarked(receiverId: String): List<DbDeliveryStatus>

    /**
     * Wraps the single id in a set and delegates to the bulk overload, so both forms apply the
     * same update; returns 0 when the receiver has no row for that notification.
     */
    @Modifying
    @Transactional
    fun setArchived(receiverId: String, notificationId: UUID, updatedAt: Instant): Int {
        return setArchived(setOf(notificationId), receiverId, updatedAt)
    }

    /**
     * Derived delete removing all status rows of the receiver and returning how many were removed;
     * their notifications remain until deleteAllWithoutAnyDeliveryStatus in NotificationRepository
     * runs.
     */
    fun deleteByReceiverId(receiverId: String): Int

    /**
     * Archives regardless of the current status and also clears the mark and mail trigger, so a
     * marked notification loses its mark.
     */
    @Modifying
    @Query(
        """
        UPDATE DbDeliveryStatus d
        SET d.status = 'ARCHIVED', d.shouldTriggerMail = false, d.marked = false, d.updatedAt = :updatedAt
        WHERE d.notificationId IN :notificationIds
        AND d.receiverId = :receiverId
        """
    )
    @Transactional
    fun setArchived(notificationIds: Iterable<UUID>, receiverId: String, updatedAt: Instant): Int

    /**
     * Unlike setArchived, only OPEN unmarked rows are archived, so marked notifications of the
     * target stay open; the correlated subquery limits rows to notifications with this targetId.
     */
    @Modifying
    @Query(
        """
        UPDATE DbDeliveryStatus d
        SET d.status = 'ARCHIVED', d.shouldTriggerMail = false, d.marked = false, d.updatedAt = :updatedAt
        WHERE d.receiverId = :receiverId
        AND d.status = 'OPEN'
        AND d.marked = false
        AND d.notificationId IN (
            SELECT n.id FROM DbNotification n
            WHERE n.id = d.notificationId
            AND n.targetId = :targetId
        )
        """
    )
    @Transactional
    fun archiveAllByTarget(targetId: String, receiverId: String, updatedAt: Instant): Int

    @Query("SELECT DISTINCT d.receiverId FROM DbDeliveryStatus d WHERE d.shouldTriggerMail = true")
    fun distinctReceivers(): List<String>

    /**
     * Matches by entity identity, so only the given rows lose their trigger; updatedAt is left
     * unchanged.
     */
    @Modifying
    @Query("UPDATE DbDeliveryStatus d SET d.shouldTriggerMail = false WHERE d IN :status")
    @Transactional
    fun disableMailTriggers(status: Iterable<DbDeliveryStatus>): Int

    fun countByReceiverIdAndStatus(receiverId: String, status: NotificationStatus): Int

    @Query(
        """
        SELECT count(ds.notificationId)
        FROM DbDeliveryStatus ds
        WHERE ds.updatedAt > :since AND ds.receiverId = :receiverId""",
    )
    /**
     * Counts this receiver's rows with updatedAt strictly after since, whatever their status.
     */
    fun countUpdatesForReceiverSinceTimestamp(receiverId: String, since: Instant): Int

    /**
     * Sorting by receiverId keeps each receiver's rows adjacent in the list.
     */
    @Query(
        """
        SELECT d
        FROM DbDeliveryStatus d
        WHERE d.receiverId IN :receiverIds AND d.shouldTriggerMail = true ORDER BY d.receiverId
        """
    )
    fun getStatusWithActiveTriggerForReceivers(receiverIds: Iterable<String>): List<DbDeliveryStatus>

    @Query(
        """
        SELECT new de.braretix.notificationservice.persistence.model.DbDeliveryStatusCount(ds.receiverId, count(ds))
        FROM DbDeliveryStatus ds
        WHERE ds.receiverId IN :receiverIds AND ds.status = :status
        GROUP BY ds.receiverId
        """
    )
    /**
     * GROUP BY yields one entry per receiver that has matching rows; receivers without any are
     * missing rather than zero.
     */
    fun countByReceiverIdsAndStatus(receiverIds: Iterable<String>, status: NotificationStatus): List<DbDeliveryStatusCount>

    /**
     * Example: receivers a and b, with a holding 3 rows in the status, gives {a=3}, so callers
     * must default absent keys; Math.toIntExact throws ArithmeticException if a count exceeds the
     * Int range.
     */
    fun countByReceiverIdsAndStatusAsMap(receiverIds: Iterable<String>, status: NotificationStatus): Map<String, Int> {
        return this.countByReceiverIdsAndStatus(receiverIds, status).associate { it.receiverId to Math.toIntExact(it.count) }
    }

    /**
     * Besides marking, the status is forced to OPEN, so marking an archived notification reopens
     * it.
     */
    @Modifying
    @Query(
        """
        UPDATE DbDeliveryStatus d
        SET d.status = 'OPEN', d.marked = true, d.updatedAt = :updatedAt
        WHERE d.notificationId = :notificationId AND d.receiverId = :receiverId
        """
    )
    @Transactional
    fun mark(receiverId: String, notificationId: UUID, updatedAt: Instant): Int

    /**
     * Only the mark and updatedAt change; the status stays as it is.
     */
    @Modifying
    @Query(
        """
        UPDATE DbDeliveryStatus d
        SET d.marked = false, d.updatedAt = :updatedAt
        WHERE d.notificationId = :notificationId AND d.receiverId = :receiverId
        """
    )
    @Transactional
    fun unmark(receiverId: String, notificationId: UUID, updatedAt: Instant): Int

    /**
     * Only ARCHIVED rows change, so ids that are already open keep their previous updatedAt and
     * are not counted.
     */
    @Modifying
    @Query(
        """
        UPDATE DbDeliveryStatus d
        SET d.status = 'OPEN', d.updatedAt = :updatedAt
        WHERE d.notificationId IN :notificationIds
        AND d.receiverId = :receiverId
        AND d.status = 'ARCHIVED'
        """
    )
    @Transactional
    fun setOpen(notificationIds: Iterable<UUID>, receiverId: String, updatedAt: Instant): Int

    @Query(
        """
        SELECT d.id
        FROM DbDeliveryStatus d
        INNER JOIN DbNotification n ON d.notificationId = n.id
        WHERE n.targetId = :targetId
        """
    )
    /**
     * Returns the composite ids of every receiver's status rows for the target.
     */
    fun findIdByTargetId(targetId: String): List<DbDeliveryStatusId>

    @Transactional
    @VisibleForTesting
    @Deprecated(message = "only to be used for testing")
    fun findByReceiverIdAndStatusAndMarkedAndShouldTriggerMail(
        receiverId: String,
        status: NotificationStatus,
        marked: Boolean,
        shouldTriggerMail: Boolean,
        pageable: Pageable
    ): Page<DbDeliveryStatus>

    @VisibleForTesting
    @Deprecated(message = "only to be used for testing")
    fun findAllByShouldTriggerMailAndStatusOrderByReceiverId(
        shouldTriggerMail: Boolean,
        status: NotificationStatus
    ): List<DbDeliveryStatus>
}
