/*
 * Serves internal endpoints that are separate from the user-facing API. One takes a posted list of
 * profile ids and returns, for each one, the count of OPEN notifications from NotificationService.
 * The other triggers logout push notifications through MobilePushNotificationService and reports
 * how many were queued.
 */
package de.braretix.notificationservice.controller

import de.braretix.notificationservice.business.NotificationService
import de.braretix.notificationservice.mobile.service.MobilePushNotificationService
import de.braretix.notificationservice.model.NotificationStatus
import de.braretix.notificationservice.persistence.model.ProfileId
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/internal/notification")
class InternalNotificationController(
    private val notificationService: NotificationService,
    private val mobilePushNotificationService: MobilePushNotificationService,
) {

  /**
   * The status is fixed to OPEN here; callers cannot ask for other statuses through this endpoint.
   */
  @PostMapping("/open")
  fun getOpenNotificationCounts(@RequestBody profileIds: List<ProfileId>): Map<ProfileId, Int> =
      notificationService.getNotificationCounts(profileIds, NotificationStatus.OPEN)

  @PostMapping("/mobilepush/send/logout")
  fun sendLogoutPushNotifications(): String {
    val numberOfPushNotifications = mobilePushNotificationService.sendLogoutPushNotifications()
    // The number in the message is exactly what the push service returned; this method adds no
    // counting of its own.
    return "Successfully queued $numberOfPushNotifications push notifications."
  }
}
