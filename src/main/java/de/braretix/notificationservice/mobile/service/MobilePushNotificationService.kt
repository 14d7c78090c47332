/*
 * Builds and dispatches mobile push messages for three cases: a new notification, a change to a
 * user's notifications, and a logout of every registered device. Each public entry point loads
 * push tokens, turns each token into one MobilePushNotification, groups the results by platform,
 * and passes iOS messages to apnsPushSendService and Android messages to fcmPushSendService. For
 * new notifications, the open-notification counts and the iOS unread chat counts are fetched once
 * for all tokens before any message is built, so each message can carry badge numbers. The logout
 * path goes through the whole token store in pages of 100 rather than loading every token at once.
 */
package de.braretix.notificationservice.mobile.service

import de.braretix.notificationclient.model.Notification
import de.braretix.notificationservice.business.InternalChatService
import de.braretix.notificationservice.mobile.model.MobilePlatform
import de.braretix.notificationservice.mobile.model.MobilePushNotification
import de.braretix.notificationservice.mobile.model.MobilePushToken
import de.braretix.notificationservice.util.MobilePushEncryption
import de.braretix.notificationservice.model.NotificationStatus
import de.braretix.notificationservice.persistence.DeliveryStatusRepository
import de.braretix.notificationservice.persistence.model.ProfileId
import org.slf4j.LoggerFactory
import org.springframework.context.support.ResourceBundleMessageSource
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort
import org.springframework.stereotype.Service
import java.util.Locale

@Service
class MobilePushNotificationService(
  private val mobilePushTokenService: MobilePushTokenService,
  private val internalChatService: InternalChatService,
  private val deliveryStatusRepository: DeliveryStatusRepository,
  private val apnsPushSendService: MobilePushNotificationSendService,
  private val fcmPushSendService: MobilePushNotificationSendService,
  private val mobilePushEncryption: MobilePushEncryption,
  private val resourceBundle: ResourceBundleMessageSource,
) {
  companion object {
    private val LOG = LoggerFactory.getLogger(MobilePushNotificationService::class.java)
  }

  /**
   * A receiver with several devices gets one message per token. All counts come from one batched
   * lookup per kind rather than one lookup per token.
   */
  fun sendNewNotificationPushNotifications(notification: Notification, resolvedReceivers: Set<ProfileId>) {
    val pushTokens = mobilePushTokenService.findByProfileIds(resolvedReceivers)

    // With no tokens, both count queries and both senders are skipped entirely.
    if (pushTokens.isEmpty()) {
      return
    }

    val unreadSocialNotifications = getUnreadSocialNotificationCount(pushTokens)
    val iosUnreadChatMessageCounts = getIosUnreadChatMessageCounts(pushTokens)

    val mobilePushNotificationsByPlatform =
      pushTokens
        .map { newNotificationMobilePushNotification(notification, it, unreadSocialNotifications, iosUnreadChatMessageCounts) }
        .groupBy { it.mobilePlatform }

    sendAll(mobilePushNotificationsByPlatform)
  }

  fun sendNotificationsUpdatePushNotifications(receiverIds: Set<ProfileId>) {
    val pushTokens = mobilePushTokenService.findByProfileIds(receiverIds)

    if (pushTokens.isEmpty()) {
      return
    }

    val mobilePushNotificationsByPlatform =
      pushTokens
        .map { notificationsUpdateMobilePushNotification(it) }
        .groupBy { it.mobilePlatform }

    sendAll(mobilePushNotificationsByPlatform)
  }

  /**
   * Sends each page before it fetches the next, and sums numberOfElements into the returned total.
   * For example, 250 tokens arrive as pages of 100, 100 and 50, and the method returns 250. With
   * no tokens, the first page is empty, both senders receive empty lists, and the method returns
   * 0.
   */
  fun sendLogoutPushNotifications(): Int {
    var done = 0

    // A fixed ascending sort on createdAt keeps the page order stable between successive queries.
    var pushTokenSlice =
      mobilePushTokenService.findAll(PageRequest.of(0, 100, Sort.Direction.ASC, "createdAt"))
    sendLogoutPushNotifications(pushTokenSlice.content)
    done += pushTokenSlice.numberOfElements

    while (pushTokenSlice.hasNext()) {
      pushTokenSlice = mobilePushTokenService.findAll(pushTokenSlice.nextPageable())
      sendLogoutPushNotifications(pushTokenSlice.content)
      done += pushTokenSlice.numberOfElements
    }

    LOG.info("Sent {} push notifications to log out mobile users.", done)
    return done
  }

  private fun sendLogoutPushNotifications(pushTokens: List<MobilePushToken>) {
    val mobilePushNotificationsByPlatform =
      pushTokens
        .map { logoutMobilePushNotification(it) }
        .groupBy { it.mobilePlatform }

    sendAll(mobilePushNotificationsByPlatform)
  }

  /**
   * Both senders are called on every run, even when their platform has no messages in the map.
   */
  private fun sendAll(mobilePushNotificationsByPlatform: Map<MobilePlatform, List<MobilePushNotification>>) {
    apnsPushSendService.sendAll(mobilePushNotificationsByPlatform.getOrDefault(MobilePlatform.IOS, emptyList()))
    fcmPushSendService.sendAll(mobilePushNotificationsByPlatform.getOrDefault(MobilePlatform.ANDROID, emptyList()))
  }

  /**
   * The map is keyed by the user id as a string, so any lookup into it must also use
   * userId.toString(). Collecting the ids into a set queries each user only once.
   */
  private fun getUnreadSocialNotificationCount(mobilePushTokens: List<MobilePushToken>): Map<String, Int> {
    val profileIds = mobilePushTokens.mapTo(mutableSetOf()) { mobilePushToken -> mobilePushToken.userId.toString() }
    return deliveryStatusRepository.countByReceiverIdsAndStatusAsMap(profileIds, NotificationStatus.OPEN)
  }

  /**
   * Only users with iOS tokens are queried, because Android messages leave out the chat count.
   */
  private fun getIosUnreadChatMessageCounts(mobilePushTokens: List<MobilePushToken>): Map<ProfileId, Long> {
    return internalChatService.getIosUnreadChatMessageCounts(
      mobilePushTokens.filter { it.mobilePlatform == MobilePlatform.IOS }.mapTo(LinkedHashSet()) { it.userId })
  }

  /**
   * The visible title and body are generic localized defaults. The notification's real title and
   * text are sent only inside encryptedContent, which stays null when the token has no publicKey.
   * A user missing from either count map gets a count of 0.
   */
  private fun newNotificationMobilePushNotification(
    notification: Notification,
    pushToken: MobilePushToken,
    unreadSocialNotifications: Map<String, Int>,
    iosUnreadChatMessageCounts: Map<ProfileId, Long>,
  ): MobilePushNotification {
    // A silenced iOS device gets a content-free NotificationsUpdate instead, so no alert text
    // reaches it.
    if ((pushToken.mobilePlatform == MobilePlatform.IOS) && pushToken.iosSilenceAlerts) {
      return notificationsUpdateMobilePushNotification(pushToken)
    }

    val encryptedContent =
      pushToken.publicKey?.let {
        mobilePushEncryption.encryptContent(
          title = title(notification, pushToken.locale),
          body = text(notification, pushToken.locale),
          publicKey = it,
          profileId = pushToken.userId,
        )
      }

    return MobilePushNotification.NewNotification(
      deviceToken = pushToken.token,
      tenantId = pushToken.tenantId,
      mobilePlatform = pushToken.mobilePlatform,
      userId = pushToken.userId,
      title = resourceBundle.getMessage("mobile.push.defaultTitle", null, pushToken.locale),
      body = resourceBundle.getMessage("mobile.push.defaultBody", null, pushToken.locale),
      encryptedContent = encryptedContent,
      unreadSocialNotifications = unreadSocialNotifications.getOrDefault(pushToken.userId.toString(), 0),
      iosUnreadChatMessages = iosUnreadChatMessageCounts.getOrDefault(pushToken.userId, 0L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
      notificationId = notification.id,
      notificationType = notification.type,
      appId = notification.appId,
      targetId = notification.targetId,
    )
  }

  private fun logoutMobilePushNotification(pushToken: MobilePushToken): MobilePushNotification =
    MobilePushNotification.Logout(
      deviceToken = pushToken.token,
      tenantId = pushToken.tenantId,
      mobilePlatform = pushToken.mobilePlatform,
      userId = pushToken.userId,
      title = resourceBundle.getMessage("mobile.push.logoutTitle", null, pushToken.locale),
      body = resourceBundle.getMessage("mobile.push.logoutBody", null, pushToken.locale),
    )

  private fun notificationsUpdateMobilePushNotification(pushToken: MobilePushToken): MobilePushNotification =
    MobilePushNotification.NotificationsUpdate(
      deviceToken = pushToken.token,
      tenantId = pushToken.tenantId,
      mobilePlatform = pushToken.mobilePlatform,
      userId = pushToken.userId,
    )

  /**
   * Looks up the title for the token's locale and falls back to defaultTitle when that locale has
   * no entry.
   */
  private fun title(notification: Notification, locale: Locale): String =
    notification.localizedTitle[locale] ?: notification.defaultTitle

  /**
   * Uses the same locale lookup and fallback as title, applied to the text maps.
   */
  private fun text(notification: Notification, locale: Locale): String =
    notification.localizedText[locale] ?: notification.defaultText
}
