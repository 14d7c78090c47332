package de.braretix.notificationservice.mobile.service

import com.google.common.annotations.VisibleForTesting
import de.braretix.notificationservice.business.NotificationService
import de.braretix.notificationservice.mobile.model.ChangeQuery
import de.braretix.notificationservice.mobile.model.MobileChange
import de.braretix.notificationservice.mobile.model.MobileNotificationsCount
import de.braretix.notificationservice.persistence.model.ProfileId
import org.springframework.stereotype.Service
import java.time.Instant
import java.util.Locale

@Service
class MobileChangesService {
    companion object {
        /**
         * A full sync sends at most this many of the newest notifications. Older ones reach the
         * client only if they change later.
         */
        @VisibleForTesting
        internal const val FULL_SYNC_MAX_NOTIFICATIONS = 100
    }

    /**
     * The count change is appended to both kinds of sync, so the result is never empty, even when
     * nothing else changed.
     */
    fun getChanges(query: ChangeQuery, profileId: ProfileId, locale: Locale): List<MobileChange> =
        when (query) {
            is ChangeQuery.Changed -> incrementalChanges(profileId, locale, query.since)
            is ChangeQuery.All -> fullChanges(profileId, locale)
        } + notificationsCountChange(profileId)

    /**
     * Initial/full sync service call: only return the latest notifications. Not all of them. Not all of the users
     * notifications, unread count is synced separately, see below.
     */
    private fun fullChanges(receiverId: ProfileId, locale: Locale): List<MobileChange> =
        mobileNotificationService.getMobileNotifications(receiverId, FULL_SYNC_MAX_NOTIFICATIONS, locale)
            .map { MobileChange.toUpdateChange(it) }

    /**
     * Incremental/partial sync service call: return all updates (creations are also updates, in this case) and
     * deletions.
     */
    private fun incrementalChanges(receiverId: ProfileId, locale: Locale, since: Instant): List<MobileChange> {
        val updatedNotifications = mobileNotificationService.getUpdatedMobileNotifications(receiverId, since, locale)
            .map { MobileChange.toUpdateChange(it) }
        // Deletions are read from a separate store, because the delivery status rows are already
        // gone. Only entries updated strictly after `since` are returned.
        val deletedNotifications = mobileNotificationService.getDeletedMobileNotificationIds(receiverId, since)
            .map { MobileChange.toDeleteNotificationChange(it.toString()) }

        // Updates are listed before deletions. A notification updated and then deleted after
        // `since` can appear in both lists.
        return updatedNotifications + deletedNotifications
    }

    /**
     * In contrast to all other changes: always sync the last known count of notifications, even when the mobile app
     * was running what it thinks is a "full update".
     */
    private fun notificationsCountChange(receiverId: ProfileId) =
        MobileChange.toUpdateChange(
            notificationService.getNotificationsCount(receiverId)
                .let(MobileNotificationsCount::toMobileNotificationsCount),
        )

    constructor(
        mobileNotificationService: MobileNotificationService,
        notificationService: NotificationService,
    ) {
        this.mobileNotificationService = mobileNotificationService
        this.notificationService = notificationService
    }

    private val mobileNotificationService: MobileNotificationService
    private val notificationService: NotificationService
}
