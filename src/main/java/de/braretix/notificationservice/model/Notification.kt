package de.braretix.notificationservice.model

import de.braretix.notificationclient.model.NotificationType
import de.braretix.notificationservice.persistence.model.DbNotification
import java.time.Instant
import java.util.Locale
import java.util.UUID
import kotlin.jvm.JvmStatic

/**
 * API Entity for a notification.
 *
 * @property id ID of the notification
 * @property tenantId ID of the tenant to which the notification belongs to
 * @property appId ID of the app to which the notification belongs to
 * @property title translated title of the notification
 * @property text translated text of the notification
 * @property secondaryText translated secondary text of the notification
 * @property timestamp timestamp when notification was sent
 * @property targetId optional target id
 * @property payload optional payload delivered with the notification
 * @property type notification type
 * @property marked true, if notification is marked for requesting profile
 */
data class Notification(
    val id: UUID,
    val tenantId: UUID,
    val appId: String,
    val title: String,
    val text: String,
    val secondaryText: String?,
    val timestamp: Instant,
    val targetId: String?,
    val payload: String?,
    val type: NotificationType,
    val marked: Boolean
) {
    companion object {

        /**
         * Resolve database notification to API entity.
         * @param locale requesting locale
         * @param dbNotification internal database notification
         * @param marked true, if notification is marked for requesting profile
         */
        @JvmStatic
        fun fromDBNotification(locale: Locale, dbNotification: DbNotification, marked: Boolean): Notification {
            // Only an entry for exactly this locale is used. Without one, the default title
            // applies, and the same rule holds for text and secondary text.
            val title = dbNotification.localizedTitle[locale] ?: dbNotification.defaultTitle
            val text = dbNotification.localizedText[locale] ?: dbNotification.defaultText
            // Secondary text is optional, so the result stays null when neither a localized nor a
            // default value exists.
            val localizedSecondaryText = dbNotification.localizedSecondaryText[locale]
            // Arguments are positional and several share a type, so reordering them would still
            // compile yet silently swap fields such as title and text.
            return Notification(
                dbNotification.id,
                dbNotification.tenantId,
                dbNotification.appId,
                title,
                text,
                localizedSecondaryText ?: dbNotification.defaultSecondaryText,
                dbNotification.timestamp,
                dbNotification.targetId,
                dbNotification.payload,
                dbNotification.type,
                marked
            )
        }
    }

}
