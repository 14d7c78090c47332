/*
 * Checks how toJunoPushNotification maps the MobilePushNotification variants to the client
 * library's APNs and FCM models: badge counts, encrypted fields, custom properties and
 * notification kinds.
 */
package de.braretix.notificationservice.mobile.util

import de.braretix.notificationclient.model.NotificationType
import de.braretix.notificationservice.mobile.model.MobilePlatform
import de.braretix.notificationservice.mobile.model.MobilePushNotification
import de.braretix.notificationservice.model.TenantId
import de.braretix.notificationservice.persistence.model.ProfileId
import de.braretix.pushnotification.client.model.ApnsPushNotification
import de.braretix.pushnotification.client.model.FcmPushNotification
import java.util.UUID
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test

class JunoUtilTest {
    private val tenant = TenantId(UUID.randomUUID())
    private val notificationId = UUID.randomUUID()

    /**
     * Builds a new notification with 3 unread social notifications and 2 chat messages. It may
     * carry encrypted title "t", body "b" and key "k", and it has no targetId.
     */
    private fun new(platform: MobilePlatform, encrypted: Boolean) = MobilePushNotification.NewNotification(
        deviceToken = "token", tenantId = tenant, mobilePlatform = platform, userId = ProfileId(1),
        title = "Title", body = "Body",
        encryptedContent = if (encrypted) MobilePushNotification.EncryptedContent("t", "b", "k") else null,
        unreadSocialNotifications = 3, iosUnreadChatMessages = 2,
        notificationId = notificationId, notificationType = NotificationType.INFO, appId = "app", targetId = null,
    )

    @Test
    fun `a new notification for iOS counts chat messages into the badge, for Android it does not`() {
        val apns = new(MobilePlatform.IOS, encrypted = true).toJunoPushNotification() as ApnsPushNotification
        // iOS badge traced: 3 notifications + 2 chat messages = 5.
        assertThat(apns.unreadNotificationsCount).isEqualTo(5)
        assertThat(apns.mutableContent).isTrue()
        assertThat(apns.tenantId).isEqualTo(tenant.toCanonicalId())
        // The chat count goes in as the text "2". A null targetId leaves no key at all.
        assertThat(apns.customProperties).containsEntry("unreadChatNotificationCount", "2")
            .containsEntry("encryptedTitle", "t").containsEntry("encryptionKey", "k").doesNotContainKey("targetId")

        val fcm = new(MobilePlatform.ANDROID, encrypted = false).toJunoPushNotification() as FcmPushNotification
        // Android counts only the 3 notifications.
        assertThat(fcm.unreadNotificationsCount).isEqualTo(3)
        assertThat(fcm.customProperties).containsEntry("notificationId", notificationId.toString())
            .doesNotContainKeys("unreadChatNotificationCount", "encryptedTitle")
        assertThat(fcm.title).isEqualTo("Title")
    }

    @Test
    fun `update and logout pushes carry their kind and no counts of their own`() {
        val update = MobilePushNotification.NotificationsUpdate(
            deviceToken = "token", tenantId = null, mobilePlatform = MobilePlatform.IOS, userId = ProfileId(1),
        ).toJunoPushNotification() as ApnsPushNotification
        // An update push has a null tenantId, no title and contentAvailable set on iOS.
        assertThat(update.notificationType).isEqualTo("NOTIFICATIONS_UPDATE")
        assertThat(update.title).isNull()
        assertThat(update.contentAvailable).isTrue()

        val logout = MobilePushNotification.Logout(
            deviceToken = "token", tenantId = tenant, mobilePlatform = MobilePlatform.ANDROID, userId = ProfileId(1),
            title = "Signed out", body = "Body",
        ).toJunoPushNotification() as FcmPushNotification
        assertThat(logout.notificationType).isEqualTo("LOGOUT_USER")
        // Logout carries a zero count even for an Android push.
        assertThat(logout.unreadNotificationsCount).isZero()
    }
}
