/*
 * Describes one push message for one device, with its token, platform, text and unread counts.
 */
package de.braretix.notificationservice.model

import de.braretix.notificationservice.persistence.model.ProfileId

import java.util.UUID

/**
 * Without an explicit id, each instance gets a fresh random UUID.
 */
data class MobilePushNotification(
    val id: UUID = UUID.randomUUID(),
    val profileId: ProfileId,
    val deviceToken: String,
    val mobilePlatform: MobilePlatform,
    val title: String,
    val text: String,
    val unreadSocialNotifications: Int,
    val iosUnreadChatMessages: Int,
    val appId: String,
    val destination: String
)
