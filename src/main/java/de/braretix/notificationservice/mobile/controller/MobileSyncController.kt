/*
 * Serves GET /api/mobile/changes by passing the optional sync token and the caller's authorization
 * context to MobileSyncService, then returning its change list unchanged.
 */
package de.braretix.notificationservice.mobile.controller

import de.braretix.notificationservice.authorization.AuthorizationContext
import de.braretix.notificationservice.mobile.model.MobileChangeList
import de.braretix.notificationservice.mobile.model.MobileSyncToken
import de.braretix.notificationservice.mobile.service.MobileSyncService
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/mobile")
class MobileSyncController(private val mobileSyncService: MobileSyncService) {

	@GetMapping("/changes")
	fun getChanges(
		@RequestParam(name = "token", required = false) token: MobileSyncToken?,
		authContext: AuthorizationContext,
	): MobileChangeList {
		// A request without a token parameter reaches the service as null, so the service alone
		// decides how that case is answered.
		return mobileSyncService.getChanges(token, authContext)
	}
}
