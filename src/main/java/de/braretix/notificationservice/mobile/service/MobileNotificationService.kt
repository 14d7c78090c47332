/*
 * Turns a receiver's delivery statuses and their notifications into locale-specific
 * MobileNotification objects for mobile clients. Lists come from three queries: a recent page, a
 * page filtered by status and cutoff instant, or all rows updated after an instant. Deletions come
 * from the separate deleted-status repository as notification UUIDs. The single lookup builds the
 * composite delivery status key, then loads the notification on its own. Receiver ids always reach
 * repositories as strings.
 */
package de.braretix.notificationservice.mobile.service

import de.braretix.notificationservice.exception.NotFoundException
import de.braretix.notificationservice.mobile.model.MobileNotification
import de.braretix.notificationservice.mobile.persistence.DeletedDeliveryStatusForSyncRepository
import de.braretix.notificationservice.model.NotificationStatus
import de.braretix.notificationservice.model.PageRequests
import de.braretix.notificationservice.persistence.DeliveryStatusRepository
import de.braretix.notificationservice.persistence.NotificationRepository
import de.braretix.notificationservice.persistence.model.DbDeliveryStatusId
import de.braretix.notificationservice.persistence.model.DbDeliveryStatusWithNotification
import de.braretix.notificationservice.persistence.model.ProfileId
import org.springframework.data.domain.Page
import org.springframework.stereotype.Service
import java.time.Instant
import java.util.Locale
import java.util.UUID

@Service
class MobileNotificationService(
    private val deliveryStatusRepository: DeliveryStatusRepository,
    private val deletedDeliveryStatusRepository: DeletedDeliveryStatusForSyncRepository,
    private val notificationRepository: NotificationRepository,
) {
    companion object {
        /**
         * Maps only the page's content through toMobileNotification with the given locale; page
         * metadata such as total count is dropped.
         */
        private fun Page<DbDeliveryStatusWithNotification>.toMobileNotifications(
            locale: Locale,
        ): List<MobileNotification> =
            get()
                .map { MobileNotification.toMobileNotification(it, locale) }
                .toList()
    }

    /**
     * How many and which rows come back is set by the page request built from limit.
     */
    fun getMobileNotifications(receiverId: ProfileId, limit: Int, locale: Locale): List<MobileNotification> =
        deliveryStatusRepository.findWithNotifications(receiverId.toString(), PageRequests.recentNotifications(limit))
            .toMobileNotifications(locale)

    fun getMobileNotificationsByStatus(
        receiverId: ProfileId,
        status: NotificationStatus,
        before: Instant,
        limit: Int,
        locale: Locale,
    ): List<MobileNotification> =
        deliveryStatusRepository.findWithNotificationsBefore(
            receiverId.toString(),
            status,
            before,
            PageRequests.recentNotifications(limit),
        )
            .toMobileNotifications(locale)

    /**
     * Not paged, so every matching updated row is mapped, however many there are.
     */
    fun getUpdatedMobileNotifications(
        receiverId: ProfileId,
        since: Instant,
        locale: Locale,
    ): List<MobileNotification> =
        deliveryStatusRepository.findWithNotificationsUpdatedAfter(receiverId.toString(), since)
            .map { MobileNotification.toMobileNotification(it, locale) }

    /**
     * Only notification ids are kept; duplicates from the repository are passed on unchanged.
     */
    fun getDeletedMobileNotificationIds(receiverId: ProfileId, since: Instant): List<UUID> =
        deletedDeliveryStatusRepository.findByReceiverIdAndUpdatedAtGreaterThan(receiverId.toString(), since)
            .map { it.notificationId }

    fun getMobileNotification(notificationId: String, receiverId: ProfileId, locale: Locale): MobileNotification? {
        // A malformed id throws IllegalArgumentException here, before any repository is queried.
        val id = UUID.fromString(notificationId)
        val deliveryStatusId = DbDeliveryStatusId(
            notificationId = id,
            receiverId = receiverId.toString(),
        )
        // A notification not delivered to this receiver has no status row under this key, so it is
        // reported as not found like a missing one.
        val deliveryStatus = deliveryStatusRepository.findById(deliveryStatusId)
            .orElse(null)
            ?: throw NotFoundException("Notification with id $notificationId not found.")
        // The notification is loaded by the id from the key, the same UUID parsed above.
        val notification = notificationRepository.findById(deliveryStatusId.notificationId)
            .orElse(null)
            // If there is a delivery status for this, there <i>should</i> be a notification, too.
            ?: throw NotFoundException("Notification with id $notificationId not found.")

        return MobileNotification.mobileNotificationOf(notification, deliveryStatus, locale)
    }
}
