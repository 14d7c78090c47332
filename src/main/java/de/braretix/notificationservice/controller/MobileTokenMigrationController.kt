/*
 * Bulk-imports push tokens on an internal path. GET /import answers "ready" so a caller can check
 * availability before sending data. POST /import registers each posted token through the service,
 * acting as the token's own user, tenant and locale rather than the caller's.
 */
package de.braretix.notificationservice.controller

import de.braretix.notificationservice.authorization.AuthorizationContext
import de.braretix.notificationservice.mobile.model.MobilePushToken
import de.braretix.notificationservice.mobile.service.MobilePushTokenService
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/internal/mobile-push-token-migration")
class MobileTokenMigrationController(private val mobilePushTokenService: MobilePushTokenService) {

    @GetMapping("/import")
    fun readyCheck(): String {
        return "ready"
    }

    @PostMapping("/import")
    fun import(@RequestBody mobilePushTokens: List<MobilePushToken>) {
        // Tokens are registered in list order and an empty list does nothing. An exception from
        // any registration propagates and leaves the later tokens unprocessed.
        for (mobilePushToken in mobilePushTokens) {
            mobilePushTokenService.registerPushToken(
                mobilePushToken.token,
                mobilePushToken.mobilePlatform,
                mobilePushToken.mobilePlatformVersion,
                mobilePushToken.publicKey,
                AuthorizationContext(mobilePushToken.userId, mobilePushToken.tenantId, mobilePushToken.locale),
                mobilePushToken.iosSilenceAlerts
            )
        }
    }

}
