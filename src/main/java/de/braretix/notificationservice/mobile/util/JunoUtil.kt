/*
 * Converts the service's mobile push notifications and the push client's errors into the push
 * client's own models. toJunoPushNotification picks an APNs or FCM builder by platform. Each
 * builder switches over the three notification kinds (update, new notification, logout) and fills
 * in the type string and the canonical tenant id. For new notifications it also fills a string map
 * of custom properties, built by putCommonCustomProperties, with iOS adding two unread counts. The
 * file also maps client error codes to login exception codes and builds an all-error result set
 * for a failed batch.
 */
package de.braretix.notificationservice.mobile.util

import de.braretix.notificationservice.exception.JunoLoginException
import de.braretix.notificationservice.mobile.model.MobilePlatform
import de.braretix.notificationservice.mobile.model.MobilePushNotification
import de.braretix.notificationservice.mobile.model.ScheduledMobilePushNotification
import de.braretix.pushnotification.client.model.ApnsPushNotification
import de.braretix.pushnotification.client.model.FcmPushNotification
import de.braretix.pushnotification.client.model.PushNotificationResult
import de.braretix.pushnotification.client.model.PushNotificationResults
import de.braretix.pushnotification.client.model.error.ErrorCode
import de.braretix.pushnotification.client.model.error.ErrorResponse

/**
 * Values sent in the notificationType field, one for each notification kind handled below.
 */
private const val NOTIFICATION_TYPE_NEW_NOTIFICATIONS = "NEW_NOTIFICATIONS"
private const val NOTIFICATION_TYPE_NOTIFICATIONS_UPDATE = "NOTIFICATIONS_UPDATE"
private const val NOTIFICATION_TYPE_LOGOUT_USER = "LOGOUT_USER"
/**
 * Sound name sent with APNs new-notification and logout pushes; the FCM builder never uses it.
 */
private const val APNS_CUSTOM_SOUND_FILE = "Push Social.wav"
/**
 * Keys of the string map passed as customProperties; the three encryption keys appear only when
 * encrypted content exists.
 */
private const val CUSTOM_PROPERTY_APP_ID = "appId"
private const val CUSTOM_PROPERTY_NOTIFICATION_ID = "notificationId"
private const val CUSTOM_PROPERTY_NOTIFICATION_TYPE = "notificationType"
private const val CUSTOM_PROPERTY_TARGET_ID = "targetId"
private const val CUSTOM_PROPERTY_UNREAD_SOCIAL_NOTIFICATION_COUNT = "unreadSocialNotificationCount"
private const val CUSTOM_PROPERTY_UNREAD_CHAT_NOTIFICATION_COUNT = "unreadChatNotificationCount"
private const val CUSTOM_PROPERTY_ENCRYPTED_TITLE = "encryptedTitle"
private const val CUSTOM_PROPERTY_ENCRYPTED_BODY = "encryptedBody"
private const val CUSTOM_PROPERTY_ENCRYPTION_KEY = "encryptionKey"

/**
 * Maps each client error code to a login exception code; INTERNAL has no matching code and becomes
 * OTHER. The when has no else branch, so a new client code stops this from compiling until it is
 * mapped.
 */
fun ErrorResponse.toJunoLoginException() = JunoLoginException(
        when (code) {
          ErrorCode.LICENSE_INVALID -> JunoLoginException.ErrorCode.LICENSE_INVALID
          ErrorCode.LICENSE_EXPIRED -> JunoLoginException.ErrorCode.LICENSE_EXPIRED
          ErrorCode.INTERNAL -> JunoLoginException.ErrorCode.OTHER
        }
)

/**
 * Marks every notification in the list as ERROR, keyed by its id; if two entries share an id,
 * associate keeps the last one. An empty list gives an empty map with the given batch size.
 */
fun List<ScheduledMobilePushNotification>.toFailedPushNotificationResults(
        batchSize: Int): PushNotificationResults {
  return PushNotificationResults(
          associate { it.id to PushNotificationResult.ERROR },
          batchSize
  )
}

/**
 * Returns Any because the two platform models share no type declared here, so callers must check
 * the actual type; ANDROID gets FCM and IOS gets APNs.
 */
fun MobilePushNotification.toJunoPushNotification(): Any {
  return when (mobilePlatform) {
    MobilePlatform.ANDROID -> toJunoFcmPushNotification()
    MobilePlatform.IOS -> toJunoApnsPushNotification()
  }
}

private fun MobilePushNotification.toJunoApnsPushNotification(): ApnsPushNotification {
  // On iOS the new-notification map also carries separate social and chat unread counts as
  // strings, written after the shared keys; for example, 3 and 2 become "3" and "2".
  fun MobilePushNotification.NewNotification.apnsCustomProperties(): Map<String, String> {
    return buildMap {
      putCommonCustomProperties(this@apnsCustomProperties)
      // iOS only
      put(CUSTOM_PROPERTY_UNREAD_SOCIAL_NOTIFICATION_COUNT, unreadSocialNotifications.toString())
      put(CUSTOM_PROPERTY_UNREAD_CHAT_NOTIFICATION_COUNT, iosUnreadChatMessages.toString())
    }
  }

  // Binding this to a val lets the when smart-cast it to each subtype. Every kind sets
  // contentAvailable. For NewNotification the badge count is social plus chat, so 3 + 2 gives 5,
  // and mutableContent is set only when encrypted content exists; Logout always sets
  // mutableContent.
  return when (val mobilePushNotification = this) {
    is MobilePushNotification.NotificationsUpdate -> ApnsPushNotification(
            id = mobilePushNotification.id,
            deviceToken = mobilePushNotification.deviceToken,
            notificationType = NOTIFICATION_TYPE_NOTIFICATIONS_UPDATE,
            tenantId = mobilePushNotification.tenantId?.toCanonicalId(),
            contentAvailable = true,
    )
    is MobilePushNotification.NewNotification -> ApnsPushNotification(
            id = mobilePushNotification.id,
            deviceToken = mobilePushNotification.deviceToken,
            notificationType = NOTIFICATION_TYPE_NEW_NOTIFICATIONS,
            tenantId = mobilePushNotification.tenantId?.toCanonicalId(),
            title = mobilePushNotification.title,
            body = mobilePushNotification.body,
            unreadNotificationsCount = mobilePushNotification.unreadSocialNotifications + mobilePushNotification.iosUnreadChatMessages,
            contentAvailable = true,
            mutableContent = mobilePushNotification.encryptedContent != null,
            showAlert = true,
            sound = APNS_CUSTOM_SOUND_FILE,
            customProperties = mobilePushNotification.apnsCustomProperties(),
    )
    is MobilePushNotification.Logout -> ApnsPushNotification(
            id = mobilePushNotification.id,
            deviceToken = mobilePushNotification.deviceToken,
            notificationType = NOTIFICATION_TYPE_LOGOUT_USER,
            tenantId = mobilePushNotification.tenantId?.toCanonicalId(),
            title = mobilePushNotification.title,
            body = mobilePushNotification.body,
            contentAvailable = true,
            mutableContent = true,
            showAlert = true,
            sound = APNS_CUSTOM_SOUND_FILE,
    )
  }
}

private fun MobilePushNotification.toJunoFcmPushNotification(): FcmPushNotification {
  // FCM custom properties hold only the shared keys, without the iOS unread counts.
  fun MobilePushNotification.NewNotification.fcmCustomProperties(): Map<String, String> {
    return buildMap {
      putCommonCustomProperties(this@fcmCustomProperties)
    }
  }

  // Unlike APNs, the FCM new-notification count is the social count alone, so 3 social and 2 chat
  // unread sends 3. Logout sends 0, and NotificationsUpdate passes no title, body or count.
  return when (val mobilePushNotification = this) {
    is MobilePushNotification.NotificationsUpdate -> FcmPushNotification(
            id = mobilePushNotification.id,
            deviceToken = mobilePushNotification.deviceToken,
            notificationType = NOTIFICATION_TYPE_NOTIFICATIONS_UPDATE,
            tenantId = mobilePushNotification.tenantId?.toCanonicalId(),
    )
    is MobilePushNotification.NewNotification -> FcmPushNotification(
            id = mobilePushNotification.id,
            deviceToken = mobilePushNotification.deviceToken,
            notificationType = NOTIFICATION_TYPE_NEW_NOTIFICATIONS,
            tenantId = mobilePushNotification.tenantId?.toCanonicalId(),
            title = mobilePushNotification.title,
            body = mobilePushNotification.body,
            unreadNotificationsCount = mobilePushNotification.unreadSocialNotifications,
            customProperties = mobilePushNotification.fcmCustomProperties(),
    )
    is MobilePushNotification.Logout -> FcmPushNotification(
            id = mobilePushNotification.id,
            deviceToken = mobilePushNotification.deviceToken,
            notificationType = NOTIFICATION_TYPE_LOGOUT_USER,
            tenantId = mobilePushNotification.tenantId?.toCanonicalId(),
            title = mobilePushNotification.title,
            body = mobilePushNotification.body,
            unreadNotificationsCount = 0,
    )
  }
}

/**
 * Puts the encrypted title, body and encapsulated key under their three keys.
 */
private fun MobilePushNotification.EncryptedContent.getCustomProperties() = mapOf(
        CUSTOM_PROPERTY_ENCRYPTED_TITLE to title,
        CUSTOM_PROPERTY_ENCRYPTED_BODY to body,
        CUSTOM_PROPERTY_ENCRYPTION_KEY to encapsulatedKey,
)

/**
 * Writes the keys shared by both platforms into the map being built. targetId is added only when
 * it is non-null, and the encryption keys only when encryptedContent is non-null, so a missing key
 * means there is no value.
 */
private fun MutableMap<String, String>.putCommonCustomProperties(
        mobileNotification: MobilePushNotification.NewNotification) {
  // The id and type are stored as strings because the map only holds String values.
  put(CUSTOM_PROPERTY_NOTIFICATION_ID, mobileNotification.notificationId.toString())
  put(CUSTOM_PROPERTY_NOTIFICATION_TYPE, mobileNotification.notificationType.toString())
  put(CUSTOM_PROPERTY_APP_ID, mobileNotification.appId)
  mobileNotification.targetId?.let { put(CUSTOM_PROPERTY_TARGET_ID, it) }
  mobileNotification.encryptedContent?.let { putAll(it.getCustomProperties()) }
}
