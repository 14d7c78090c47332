/*
 * Manages each receiver's notification delivery states: it lists them, archives, marks, unmarks
 * and reopens them, counts them, and deletes them by target, using the delivery-status and
 * notification repositories. Every write method updates rows for one receiver, or for all
 * receivers of a target. It then hands afterCommit a callback that sends an update push to the
 * affected profiles through MobilePushNotificationService. Deleting by target first copies the
 * affected states into a separate sync table for mobile clients. Profile-deletion events drop all
 * delivery states of that profile.
 */
package de.braretix.notificationservice.business

import de.braretix.notificationservice.exception.NotificationNotFoundException
import de.braretix.notificationservice.mobile.persistence.DeletedDeliveryStatusForSyncRepository
import de.braretix.notificationservice.mobile.persistence.model.DbDeletedDeliveryStatusForSync
import de.braretix.notificationservice.mobile.service.MobilePushNotificationService
import de.braretix.notificationservice.model.Notification
import de.braretix.notificationservice.model.NotificationStatus
import de.braretix.notificationservice.model.NotificationsCount
import de.braretix.notificationservice.model.PageRequests
import de.braretix.notificationservice.model.UpdateCheck
import de.braretix.notificationservice.model.event.ProfileUpdateEvent
import de.braretix.notificationservice.persistence.DeliveryStatusRepository
import de.braretix.notificationservice.persistence.NotificationRepository
import de.braretix.notificationservice.persistence.model.DbDeliveryStatus
import de.braretix.notificationservice.persistence.model.DbDeliveryStatusWithNotification
import de.braretix.notificationservice.persistence.model.ProfileId
import de.braretix.notificationservice.util.afterCommit
import java.time.Instant
import java.util.Locale
import java.util.UUID
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.event.EventListener
import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * pollIntervalMs comes from service.pollIntervalMs and defaults to 300000 ms, which is five
 * minutes; update checks return it unchanged.
 */
@Service
class NotificationService(
    private val notificationRepository: NotificationRepository,
    private val deliveryStatusRepository: DeliveryStatusRepository,
    private val deletedDeliveryStatusRepository: DeletedDeliveryStatusForSyncRepository,
    private val mobilePushNotificationService: MobilePushNotificationService,
    @Value("\${service.pollIntervalMs:300000}") private val pollIntervalMs: Int,
) {

    /**
     * Loads one page of at most maxElements delivery states with the given status before `before`,
     * each paired with its notification, and builds locale-specific Notifications that carry the
     * receiver's own marked flag.
     */
    fun getNotifications(
        locale: Locale,
        receiverId: ProfileId,
        status: NotificationStatus,
        before: Instant,
        maxElements: Int,
    ): List<Notification> = receiverId.toString()
        .findWithNotificationsBefore(status, before, PageRequests.recentNotifications(maxElements))
        .get()
        .map { (deliveryStatus, notification) -> Notification.fromDBNotification(locale, notification, deliveryStatus.marked) }
        .toList()

    @Throws(NotificationNotFoundException::class)
    fun archiveNotification(notificationId: UUID, receiverId: ProfileId) {
        // The result is the count of updated rows, so zero means this receiver has no delivery
        // state for notificationId.
        val changed = deliveryStatusRepository.setArchived(receiverId.toString(), notificationId, Instant.now())
        if (changed == 0) throw NotificationNotFoundException()
        // Writes the archive update to the database now instead of leaving it pending until
        // commit.
        deliveryStatusRepository.flush()
        afterCommit { mobilePushNotificationService.sendNotificationsUpdatePushNotifications(setOf(receiverId)) }
    }

    @Transactional
    fun archiveAllNotificationsForTargetAndReceiver(
        targetId: String,
        receiverId: ProfileId,
    ) {
        deliveryStatusRepository.archiveAllByTarget(targetId, receiverId.toString(), Instant.now())
        deliveryStatusRepository.flush()
        afterCommit { mobilePushNotificationService.sendNotificationsUpdatePushNotifications(setOf(receiverId)) }
    }

    @Transactional
    fun deleteForTarget(targetId: String): Int {
        // Read before the notifications are deleted, so each notificationId and receiverId pair is
        // still available for the sync rows and the push.
        val affectedNotifications = deliveryStatusRepository.findIdByTargetId(targetId)
        // remember deleted delivery states so mobile clients can sync the removal; flushed in batches
        affectedNotifications.forEachIndexed { index, deliveryStatus ->
            deletedDeliveryStatusRepository.save(
                DbDeletedDeliveryStatusForSync(
                    notificationId = deliveryStatus.notificationId,
                    receiverId = deliveryStatus.receiverId,
                )
            )
            // Flushes at index 0, 100, 200 and so on; with 250 states, three flushes happen here
            // and the last 49 saves stay pending.
            if (index % 100 == 0) {
                deletedDeliveryStatusRepository.flush()
            }
        }
        val count = notificationRepository.deleteByTargetId(targetId)
        // Receiver ids are de-duplicated as strings before parsing, so three states belonging to
        // two receivers give two ProfileIds.
        val affectedRecipients = affectedNotifications
            .map { it.receiverId }
            .toSet()
            .map { ProfileId.fromString(it) }
            .toSet()
        // When no delivery states matched the target, no push is scheduled.
        if (affectedRecipients.isNotEmpty()) {
            afterCommit { mobilePushNotificationService.sendNotificationsUpdatePushNotifications(affectedRecipients) }
        }
        return count
    }

    /**
     * Returns the ids that were archived; when nothing is open and unmarked, the empty set returns
     * early with no update and no push.
     */
    @Transactional
    fun archiveAllUnmarkedNotifications(receiverId: ProfileId): Set<UUID> =
        findAllOpenAndUnmarked(receiverId.toString()).map { it.notificationId }.toSet().also { notificationsIds ->
            if (notificationsIds.isEmpty()) return@also
            deliveryStatusRepository.setArchived(
                notificationsIds,
                receiverId.toString(),
                Instant.now(),
            )
            deliveryStatusRepository.flush()
            afterCommit { mobilePushNotificationService.sendNotificationsUpdatePushNotifications(setOf(receiverId)) }
        }

    /**
     * Runs two separate count queries for this receiver, one for OPEN and one for ARCHIVED.
     */
    @Transactional
    fun getNotificationsCount(receiverId: ProfileId) = NotificationsCount(
        deliveryStatusRepository.countByReceiverIdAndStatus(receiverId.toString(), NotificationStatus.OPEN),
        deliveryStatusRepository.countByReceiverIdAndStatus(receiverId.toString(), NotificationStatus.ARCHIVED),
    )

    /**
     * Counts are grouped by receiver id string in the repository and re-keyed as ProfileId here.
     */
    @Transactional
    fun getNotificationCounts(
        profileIds: Collection<ProfileId>,
        status: NotificationStatus,
    ): Map<ProfileId, Int> = deliveryStatusRepository
        .countByReceiverIdsAndStatusAsMap(profileIds.map { it.toString() }, status)
        .mapKeys { ProfileId.fromString(it.key) }

    @Transactional
    fun updated(receiverId: ProfileId, since: Instant?): UpdateCheck {
        val now = Instant.now()
        // With no since, the count starts from this very instant, so a first check normally
        // reports no updates.
        val updatesSince = since ?: now
        val updatesCount =
            deliveryStatusRepository.countUpdatesForReceiverSinceTimestamp(receiverId.toString(), updatesSince)
        // checkedAt is the same instant used for the query, which a client can send back as its
        // next since; both interval fields carry pollIntervalMs.
        return UpdateCheck(
            updatesAvailable = updatesCount > 0,
            checkedAt = now,
            localPollInterval = pollIntervalMs,
            defaultPollInterval = pollIntervalMs,
        )
    }

    @Throws(NotificationNotFoundException::class)
    fun markNotification(notificationId: UUID, receiverId: ProfileId) {
        // Zero changed rows means no delivery state exists for this pair and is reported as not
        // found; unlike archiving, there is no flush.
        val changedCount = deliveryStatusRepository.mark(receiverId.toString(), notificationId, Instant.now())
        if (changedCount == 0) throw NotificationNotFoundException()
        afterCommit { mobilePushNotificationService.sendNotificationsUpdatePushNotifications(setOf(receiverId)) }
    }

    @Throws(NotificationNotFoundException::class)
    fun unmarkNotification(notificationId: UUID, receiverId: ProfileId) {
        // Same rule as marking: zero changed rows raises NotificationNotFoundException.
        val changedCount = deliveryStatusRepository.unmark(receiverId.toString(), notificationId, Instant.now())
        if (changedCount == 0) throw NotificationNotFoundException()
        afterCommit { mobilePushNotificationService.sendNotificationsUpdatePushNotifications(setOf(receiverId)) }
    }

    fun moveToOpen(
        notificationIds: List<UUID>,
        receiverId: ProfileId,
    ) {
        // The update count is not checked, so unknown ids raise no error and still lead to a push.
        deliveryStatusRepository.setOpen(
            notificationIds,
            receiverId.toString(),
            Instant.now()
        )
        afterCommit { mobilePushNotificationService.sendNotificationsUpdatePushNotifications(setOf(receiverId)) }
    }

    /**
     * Reacts only to deleted profiles; other profile updates leave delivery states untouched.
     */
    @EventListener
    @Transactional
    fun onProfileUpdates(event: ProfileUpdateEvent) {
        val profile = event.profile
        if (profile.deleted) {
            deliveryStatusRepository.deleteByReceiverId(profile.id.toString())
        }
    }

    /**
     * The receiver String is passed as the repository's receiverId.
     */
    private fun String.findWithNotificationsBefore(
        status: NotificationStatus,
        instant: Instant,
        pageable: Pageable,
    ): Page<DbDeliveryStatusWithNotification> =
        deliveryStatusRepository.findWithNotificationsBefore(
            receiverId = this,
            status = status,
            timestamp = instant,
            pageable = pageable,
        )

    /**
     * Feeds archiveAllUnmarkedNotifications with the receiver's open, unmarked delivery states.
     */
    private fun findAllOpenAndUnmarked(receiverId: String): List<DbDeliveryStatus> =
        deliveryStatusRepository.findAllOpenAndUnmarked(receiverId)
}
