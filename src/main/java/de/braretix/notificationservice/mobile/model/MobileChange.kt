/*
 * Builds change-list entries through three factories. Each factory fills only the fields its Type
 * needs and leaves the rest null.
 */
package de.braretix.notificationservice.mobile.model

/**
 * One entry of a change list: an updated (or new) notification, a deleted one, or the counts.
 */
data class MobileChange(
    val type: Type,
    val notificationId: String? = null,
    val notification: MobileNotification? = null,
    val notificationsCount: MobileNotificationsCount? = null,
) {
    /**
     * With the factories, UPDATE_NOTIFICATION sets the notification and its id,
     * DELETE_NOTIFICATION sets only the id, and UPDATE_NOTIFICATIONS_COUNT sets only the counts.
     */
    enum class Type {
        UPDATE_NOTIFICATION,
        DELETE_NOTIFICATION,
        UPDATE_NOTIFICATIONS_COUNT,
    }

    companion object {
        fun toUpdateChange(notification: MobileNotification) =
            MobileChange(Type.UPDATE_NOTIFICATION, notificationId = notification.id, notification = notification)

        fun toUpdateChange(notificationsCount: MobileNotificationsCount) =
            MobileChange(Type.UPDATE_NOTIFICATIONS_COUNT, notificationsCount = notificationsCount)

        fun toDeleteNotificationChange(notificationId: String) =
            MobileChange(Type.DELETE_NOTIFICATION, notificationId = notificationId)
    }
}
