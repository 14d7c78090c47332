/*
 * Models push messages for a user's mobile device as a sealed interface with three variants: a new
 * notification with content and unread counts, a content-free update, and a logout with title and
 * body. All share device token, optional tenant, platform and user id, and each gets a random id
 * unless one is passed, so a `when` over the interface can be exhaustive.
 */
package de.braretix.notificationservice.mobile.model

import de.braretix.notificationclient.model.NotificationType
import de.braretix.notificationservice.model.TenantId
import de.braretix.notificationservice.persistence.model.ProfileId

import java.util.UUID

sealed interface MobilePushNotification {
    /** technical id of this message */
    val id: UUID

    val deviceToken: String
    /**
     * Nullable in every variant, so messages can be built without a tenant.
     */
    val tenantId: TenantId?
    val mobilePlatform: MobilePlatform

    /** the id of the user who the notification is for */
    val userId: ProfileId

    /**
     * NewNotification holds this optionally, alongside its plain title and body.
     */
    data class EncryptedContent(
        val title: String,
        val body: String,
        val encapsulatedKey: String,
    )

    data class NewNotification(
        override val id: UUID = UUID.randomUUID(),
        override val deviceToken: String,
        override val tenantId: TenantId?,
        override val mobilePlatform: MobilePlatform,
        override val userId: ProfileId,
        val title: String,
        val body: String,
        val encryptedContent: EncryptedContent?,
        val unreadSocialNotifications: Int,
        /** number of unread chat messages for a user on iOS */
        val iosUnreadChatMessages: Int,
        val notificationId: UUID,
        val notificationType: NotificationType,
        val appId: String,
        val targetId: String?,
    ) : MobilePushNotification

    /**
     * Because the id defaults to a random UUID, two updates with the same fields compare unequal
     * unless the same id is passed.
     */
    data class NotificationsUpdate(
        override val id: UUID = UUID.randomUUID(),
        override val deviceToken: String,
        override val tenantId: TenantId?,
        override val mobilePlatform: MobilePlatform,
        override val userId: ProfileId,
    ) : MobilePushNotification

    data class Logout(
        override val id: UUID = UUID.randomUUID(),
        override val deviceToken: String,
        override val tenantId: TenantId?,
        override val mobilePlatform: MobilePlatform,
        override val userId: ProfileId,
        val title: String,
        val body: String,
    ) : MobilePushNotification
}
