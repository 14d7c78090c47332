/*
 * Builds the mobile API view of a notification by merging a stored DbNotification with one
 * recipient's DbDeliveryStatus and picking the title and text for the request locale.
 * toMobileNotification only unpacks a joined row into mobileNotificationOf, which does the
 * mapping.
 */
package de.braretix.notificationservice.mobile.model

import com.fasterxml.jackson.annotation.JsonFormat
import de.braretix.notificationclient.model.NotificationType
import de.braretix.notificationservice.model.NotificationStatus
import de.braretix.notificationservice.persistence.model.DbDeliveryStatus
import de.braretix.notificationservice.persistence.model.DbDeliveryStatusWithNotification
import de.braretix.notificationservice.persistence.model.DbNotification
import java.time.Instant
import java.util.Locale

data class MobileNotification(
    val id: String,

    val appId: String,

    val title: String,

    val text: String,

    val targetId: String?,

    val type: NotificationType,

    val marked: Boolean,

    val status: NotificationStatus,

    @get:JsonFormat(shape = JsonFormat.Shape.NUMBER)
    val createDate: Instant,

    @get:JsonFormat(shape = JsonFormat.Shape.NUMBER)
    val updateDate: Instant?
) {
    companion object {
        private fun DbDeliveryStatus.getUpdateDate(): Instant? {
            // updatedAt must be set here, because a null value throws IllegalStateException
            // instead of giving a date.
            val updatedAt = checkNotNull(this.updatedAt)
            // If updatedAt equals createdAt the row counts as unchanged and null is reported,
            // while any differing updatedAt is returned.
            return if (updatedAt != this.createdAt) updatedAt else null
        }

        fun toMobileNotification(withNotification: DbDeliveryStatusWithNotification, locale: Locale) = with(withNotification) { mobileNotificationOf(
            this.notification,
            this.deliveryStatus,
            locale
        ) }

        /**
         * Title and text are looked up with the locale as key and fall back to the defaults when
         * there is no entry. createDate comes from the notification's timestamp, not the delivery
         * status.
         */
        fun mobileNotificationOf(
            notification: DbNotification,
            deliveryStatus: DbDeliveryStatus,
            locale: Locale
        ) = MobileNotification(
            notification.id.toString(),
            notification.appId,
            notification.localizedTitle[locale] ?: notification.defaultTitle,
            notification.localizedText[locale] ?: notification.defaultText,
            notification.targetId,
            notification.type,
            deliveryStatus.marked,
            deliveryStatus.status,
            notification.timestamp,
            deliveryStatus.getUpdateDate()
        )
    }
}
