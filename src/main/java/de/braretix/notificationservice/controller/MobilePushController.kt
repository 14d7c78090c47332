/*
 * Registers and unregisters mobile push tokens for the current profile, delegating all storage to
 * MobilePushTokenService. Both registration endpoints strip quotes from the raw body and pass the
 * locale resolved from the request. iOS registration also forwards a silenceAlerts query flag,
 * which defaults to false. Unregistration reads the platform and token from the path.
 */
package de.braretix.notificationservice.controller

import de.braretix.notificationservice.business.MobilePushTokenService
import de.braretix.notificationservice.model.MobilePlatform
import de.braretix.notificationservice.model.MobilePushToken
import de.braretix.notificationservice.util.ControllerUtil
import jakarta.servlet.http.HttpServletRequest
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.servlet.LocaleResolver

@RestController
@RequestMapping("/api/mobilepush")
class MobilePushController(
    private val mobilePushTokenService: MobilePushTokenService,
    private val localeResolver: LocaleResolver
) {

    /**
     * No silence flag is passed here, so the shorter registerPushToken call is used for Android.
     */
    @PostMapping("/android")
    fun registerAndroid(@RequestBody pushToken: String, request: HttpServletRequest): MobilePushToken {
        // the token may arrive as a JSON string literal, so surrounding quotes are stripped
        val trimmed = pushToken.trim('"')
        return mobilePushTokenService.registerPushToken(trimmed, MobilePlatform.ANDROID, ControllerUtil.currentProfileId, localeResolver.resolveLocale(request))
    }

    @PostMapping("/ios")
    fun registerIos(@RequestParam(name = "silenceAlerts", defaultValue = "false") silenceAlerts: Boolean, @RequestBody pushToken: String, request: HttpServletRequest): MobilePushToken {
        // trim('"') removes any run of leading or trailing double quotes but not whitespace, so a
        // body of "abc" becomes abc while " abc " keeps its spaces.
        val trimmed = pushToken.trim('"')
        return mobilePushTokenService.registerPushToken(trimmed, MobilePlatform.IOS, ControllerUtil.currentProfileId, localeResolver.resolveLocale(request), silenceAlerts)
    }

    /**
     * The path regex only admits lowercase android or ios, so any other platform value never
     * reaches toMobilePlatform and the request finds no matching handler.
     */
    @DeleteMapping("/{platform:android|ios}/{pushToken}")
    fun unregister(@PathVariable("platform") platform: String, @PathVariable("pushToken") pushToken: String) {
        mobilePushTokenService.unregisterPushToken(pushToken, MobilePlatform.toMobilePlatform(platform), ControllerUtil.currentProfileId)
    }

}
