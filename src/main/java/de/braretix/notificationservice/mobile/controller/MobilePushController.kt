/*
 * Registers, unregisters and deletes push tokens for the calling user under /api/mobilepush,
 * forwarding each request to MobilePushTokenService with the caller's AuthorizationContext.
 * Registration is split per platform: each POST route sets the MobilePlatform value itself. Only
 * the iOS route accepts silenceAlerts.
 */
package de.braretix.notificationservice.mobile.controller

import de.braretix.notificationservice.authorization.AuthorizationContext
import de.braretix.notificationservice.mobile.model.MobilePlatform
import de.braretix.notificationservice.mobile.model.MobilePushToken
import de.braretix.notificationservice.mobile.service.MobilePushTokenService
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping(value = ["/api/mobilepush"])
class MobilePushController(
    private val mobilePushTokenService: MobilePushTokenService
) {
    @PostMapping(value = ["/android"])
    fun registerAndroid(
        @RequestParam(value = "publicKey") publicKey: String?,
        @RequestParam(value = "mobilePlatformVersion") mobilePlatformVersion: String?,
        @RequestBody pushToken: String,
        authContext: AuthorizationContext
    ): MobilePushToken {
        // The raw body may arrive JSON-quoted, so trim strips double quotes at both ends: a body
        // of "abc" becomes abc, while quotes inside the token are kept.
        return mobilePushTokenService.registerPushToken(pushToken.trim('\"'), MobilePlatform.ANDROID, mobilePlatformVersion, publicKey, authContext);
    }

    @PostMapping(value = ["/ios"])
    fun registerIos(
        @RequestParam(value = "publicKey") publicKey: String?,
        @RequestParam(value = "silenceAlerts", defaultValue = "false") silenceAlerts: Boolean,
        @RequestParam(value = "mobilePlatformVersion") mobilePlatformVersion: String?,
        @RequestBody pushToken: String,
        authContext: AuthorizationContext
    ): MobilePushToken {
        // silenceAlerts defaults to false when omitted and is passed as an extra trailing argument
        // that the Android call leaves out.
        return mobilePushTokenService.registerPushToken(pushToken.trim('\"'), MobilePlatform.IOS, mobilePlatformVersion, publicKey, authContext, silenceAlerts);
    }

    /**
     * The path pattern only matches android or ios, so toMobilePlatform receives one of those two
     * strings, and any other platform segment matches no route here.
     */
    @DeleteMapping(value = ["/{mobilePlatform:android|ios}/{pushToken}"])
    fun unregister(
        @PathVariable(value = "mobilePlatform") mobilePlatform: String,
        @PathVariable(value = "pushToken") pushToken: String,
        authContext: AuthorizationContext
    ) {
        mobilePushTokenService.unregisterPushToken(pushToken, MobilePlatform.toMobilePlatform(mobilePlatform), authContext)
    }

    /**
     * Mapped to the bare base path, it takes no token or platform and leaves the service to act on
     * the caller's tokens from authContext alone.
     */
    @DeleteMapping
    fun deletePushTokens(authContext: AuthorizationContext) {
        mobilePushTokenService.deleteUserPushTokens(authContext);
    }
}
