/*
 * Maps the service's mobile push notification model onto the push client's APNS and FCM request
 * types. It also maps client error responses and failed batches into service-side results.
 * toJunoPushNotification picks a platform-specific builder by mobilePlatform. Each builder fills
 * the shared fields (id, device token, a fixed notification type, title and text) and attaches its
 * own custom property map. The iOS properties also carry both unread counts.
 */
package de.braretix.notificationservice.util

import de.braretix.notificationservice.exception.JunoLoginException
import de.braretix.notificationservice.model.MobilePlatform
import de.braretix.notificationservice.model.MobilePushNotification
import de.braretix.notificationservice.model.ScheduledMobilePushNotification
import de.braretix.pushnotification.client.model.ApnsPushNotification
import de.braretix.pushnotification.client.model.FcmPushNotification
import de.braretix.pushnotification.client.model.PushNotificationResult
import de.braretix.pushnotification.client.model.PushNotificationResults
import de.braretix.pushnotification.client.model.error.ErrorCode
import de.braretix.pushnotification.client.model.error.ErrorResponse

private const val NOTIFICATION_TYPE_NEW_NOTIFICATIONS = "NEW_NOTIFICATIONS"
private const val APNS_CUSTOM_SOUND_FILE = "Push Social.wav"

private const val CUSTOM_PROPERTY_DESTINATION = "destination"
private const val CUSTOM_PROPERTY_APP_ID = "appId"
private const val CUSTOM_PROPERTY_UNREAD_SOCIAL_NOTIFICATION_COUNT = "unreadSocialNotificationCount"
private const val CUSTOM_PROPERTY_UNREAD_CHAT_NOTIFICATION_COUNT = "unreadChatNotificationCount"

fun ErrorResponse.toJunoLoginException(): JunoLoginException =
    JunoLoginException(
        errorCode = when (code) {
            ErrorCode.LICENSE_INVALID -> JunoLoginException.ErrorCode.LICENSE_INVALID
            ErrorCode.LICENSE_EXPIRED -> JunoLoginException.ErrorCode.LICENSE_EXPIRED
            ErrorCode.INTERNAL -> JunoLoginException.ErrorCode.OTHER
        },
    )

/**
 * Marks every notification as ERROR, keyed by id. Because associate keeps the last pair per key,
 * ids 1, 1, 2 yield two entries, not three.
 */
fun List<ScheduledMobilePushNotification>.toFailedPushNotificationResults(batchSize: Int): PushNotificationResults =
    PushNotificationResults(associate { it.id to PushNotificationResult.ERROR }, batchSize)

fun MobilePushNotification.toJunoPushNotification(): Any = when (mobilePlatform) {
    MobilePlatform.ANDROID -> toJunoFcmPushNotification()
    MobilePlatform.IOS -> toJunoApnsPushNotification()
}

/**
 * The badge is the sum of social and chat counts, so 3 social and 2 chat unread give badge 5. The
 * content is flagged mutable and plays the custom sound file.
 */
private fun MobilePushNotification.toJunoApnsPushNotification(): ApnsPushNotification = ApnsPushNotification(
    id = id,
    deviceToken = deviceToken,
    notificationType = NOTIFICATION_TYPE_NEW_NOTIFICATIONS,
    title = title,
    body = text,
    badgeCount = unreadSocialNotifications + iosUnreadChatMessages,
    mutableContent = true,
    customSound = APNS_CUSTOM_SOUND_FILE,
    customProperties = apnsCustomProperties(),
)

/**
 * The badge here counts only unread social notifications, and no sound or mutable flag is set.
 */
private fun MobilePushNotification.toJunoFcmPushNotification(): FcmPushNotification = FcmPushNotification(
    id = id,
    deviceToken = deviceToken,
    notificationType = NOTIFICATION_TYPE_NEW_NOTIFICATIONS,
    title = title,
    body = text,
    badgeCount = unreadSocialNotifications,
    customProperties = fcmCustomProperties(),
)

private fun MobilePushNotification.fcmCustomProperties(): Map<String, String> =
    mapOf(
        CUSTOM_PROPERTY_DESTINATION to destination,
        CUSTOM_PROPERTY_APP_ID to appId,
    )

/**
 * Counts are converted with toString because the property map is typed String to String.
 */
private fun MobilePushNotification.apnsCustomProperties(): Map<String, String> =
    mapOf(
        CUSTOM_PROPERTY_DESTINATION to destination,
        CUSTOM_PROPERTY_APP_ID to appId,
        CUSTOM_PROPERTY_UNREAD_SOCIAL_NOTIFICATION_COUNT to unreadSocialNotifications.toString(),
        CUSTOM_PROPERTY_UNREAD_CHAT_NOTIFICATION_COUNT to iosUnreadChatMessages.toString(),
    )
