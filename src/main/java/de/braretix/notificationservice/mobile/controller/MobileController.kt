/*
 * Serves read-only HTTP endpoints under /api/mobile and hands each request straight to
 * MobileSyncService or MobileNotificationService. It passes along the caller's
 * AuthorizationContext, or its profileId and locale, so results are scoped to that caller. The
 * controller holds no state and does nothing beyond binding request parameters.
 */
package de.braretix.notificationservice.mobile.controller

import de.braretix.notificationservice.authorization.AuthorizationContext
import de.braretix.notificationservice.mobile.model.MobileChangeList
import de.braretix.notificationservice.mobile.model.MobileNotification
import de.braretix.notificationservice.mobile.model.MobileSyncToken
import de.braretix.notificationservice.mobile.service.MobileNotificationService
import de.braretix.notificationservice.mobile.service.MobileSyncService
import de.braretix.notificationservice.model.NotificationStatus
import java.time.Instant
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping(value = ["/api/mobile"])
class MobileController(
    private val mobileNotificationService: MobileNotificationService,
    private val mobileSyncService: MobileSyncService
) {
    /**
     * The token parameter is declared not required, so a request without it passes null to the
     * sync service.
     */
    @GetMapping(value = ["/changes"])
    fun getChanges(
        @RequestParam(value = "token", required = false) token: MobileSyncToken?,
        authContext: AuthorizationContext
    ): MobileChangeList {
        return mobileSyncService.getChanges(token, authContext)
    }

    /**
     * Status and before have no default and are required, while limit falls back to 20 when
     * absent.
     */
    @GetMapping(value = ["/notifications"])
    fun getNotifications(
        @RequestParam(value="status") status: NotificationStatus,
        @RequestParam(value="limit", defaultValue = "20") limit: Int,
        @RequestParam(value="before") before: Instant,
        authContext: AuthorizationContext
    ): List<MobileNotification> {
        // The service takes before ahead of limit, which is the reverse of the order the
        // parameters are declared in above.
        return mobileNotificationService.getMobileNotificationsByStatus(authContext.profileId, status, before, limit, authContext.locale);
    }

    /**
     * The lookup is made by notification id together with the caller's profileId and locale.
     */
    @GetMapping(value = ["/notifications/{notificationId}"])
    fun getNotification(
        @PathVariable(value = "notificationId") notificationId: String,
        authContext: AuthorizationContext
    ): MobileNotification? {
        return mobileNotificationService.getMobileNotification(notificationId, authContext.profileId, authContext.locale);
    }
}
