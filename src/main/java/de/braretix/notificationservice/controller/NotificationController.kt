/*
 * Exposes the current user's notification operations under /api/notification. Each handler takes
 * the profile id from the AuthorizationContext argument and passes it to NotificationService, so
 * callers never supply a receiver id themselves. The controller itself only shapes input and
 * errors. It parses the locale, reads a missing or zone-less date as UTC, and caps page size at
 * MAX_ELEMENTS. For the three single-notification actions it turns any failure into 404.
 */
package de.braretix.notificationservice.controller

import de.braretix.notificationservice.authorization.AuthorizationContext
import de.braretix.notificationservice.business.NotificationService
import de.braretix.notificationservice.model.Notification
import de.braretix.notificationservice.model.NotificationStatus
import de.braretix.notificationservice.model.NotificationsCount
import de.braretix.notificationservice.model.UpdateCheck
import io.swagger.v3.oas.annotations.Operation
import org.springframework.beans.factory.annotation.Value
import org.springframework.format.annotation.DateTimeFormat
import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.server.ResponseStatusException
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Locale
import java.util.UUID

@RestController
@RequestMapping("/api/notification")
class NotificationController(
    private val notificationService: NotificationService,
    @Value("\${service.pollIntervalMs:300000}")
    private val pollIntervalMs: Int,
) {

  @Operation(
      summary = "Return localized notifications for the current user",
      description =
          "Only notification with the given status and before the given date are returned. If date isn't given, the current time will be used.",
  )
  /**
   * An unknown status value fails request conversion before the service is called. The locale is
   * built with Locale.forLanguageTag, which drops ill-formed subtags instead of rejecting the
   * request.
   */
  @GetMapping
  fun getNotifications(
      @RequestParam(name = "locale", defaultValue = "en") locale: String,
      @RequestParam(name = "status", defaultValue = "OPEN") status: NotificationStatus,
      @RequestParam(value = "date", required = false)
      @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
      date: LocalDateTime?,
      @RequestParam(value = "maxElements", defaultValue = "20") maxElements: Int,
      authContext: AuthorizationContext,
  ): List<Notification> =
      notificationService.getNotifications(
          locale = Locale.forLanguageTag(locale),
          receiverId = authContext.profileId,
          status = status,
          before = date?.toInstant(ZoneOffset.UTC) ?: Instant.now(),
          maxElements = maxElements.coerceAtMost(MAX_ELEMENTS),
      )

  @Operation(summary = "Move notification into archive")
  @PutMapping("/archive/{notificationId}")
  fun archiveNotification(
      @PathVariable notificationId: UUID,
      authContext: AuthorizationContext,
  ) {
    // any failure is reported to the client as 404
    try {
      // The caught exception is kept as the cause of the 404, so its details stay available to
      // server-side logging while the client sees only the not-found message.
      notificationService.archiveNotification(notificationId, authContext.profileId)
    } catch (e: Throwable) {
      throw ResponseStatusException(
          HttpStatus.NOT_FOUND,
          "Notification $notificationId not found",
          e,
      )
    }
  }

  @Operation(
      summary = "Archive all unread and unmarked notifications.",
      description = "Returns the ids of the modified notifications.",
  )
  /**
   * Unlike the single-notification actions, failures here are not mapped to 404 and propagate as
   * they are.
   */
  @PutMapping("/archive")
  fun archiveAllNotifications(authContext: AuthorizationContext): Set<UUID> =
      notificationService.archiveAllUnmarkedNotifications(authContext.profileId)

  @Operation(
      summary =
          "Setting a marker for a specific notification and move its status to OPEN if it was previously ARCHIVED"
  )
  @PutMapping("/{notificationId}/mark")
  fun markNotification(
      @PathVariable notificationId: UUID,
      authContext: AuthorizationContext,
  ) {
    // any failure is reported to the client as 404
    try {
      // The service receives the caller's profile id along with the notification id. Per the
      // operation summary, marking also moves an ARCHIVED notification back to OPEN.
      notificationService.markNotification(notificationId, authContext.profileId)
    } catch (e: Throwable) {
      throw ResponseStatusException(
          HttpStatus.NOT_FOUND,
          "Notification $notificationId not found",
          e,
      )
    }
  }

  @Operation(summary = "Remove a previously set marker from a specific notification")
  @PutMapping("/{notificationId}/unmark")
  fun unmarkNotification(
      @PathVariable notificationId: UUID,
      authContext: AuthorizationContext,
  ) {
    // any failure is reported to the client as 404
    try {
      notificationService.unmarkNotification(notificationId, authContext.profileId)
    } catch (e: Throwable) {
      throw ResponseStatusException(
          HttpStatus.NOT_FOUND,
          "Notification $notificationId not found",
          e,
      )
    }
  }

  @Operation(summary = "Set the status of the provided notifications to OPEN")
  @PutMapping("/open")
  fun moveToOpen(@RequestBody notificationIds: List<UUID>, authContext: AuthorizationContext) =
      notificationService.moveToOpen(notificationIds, authContext.profileId)

  @Operation(summary = "Return count of open and archived notifications")
  @GetMapping("/count")
  fun notificationsCount(authContext: AuthorizationContext): NotificationsCount =
      notificationService.getNotificationsCount(authContext.profileId)

  @Operation(summary = "Return whether there were changes since a specific date")
  @GetMapping("/updated")
  fun updatedSince(
      @RequestParam(value = "since", required = false) since: Instant?,
      authContext: AuthorizationContext,
  ): UpdateCheck = notificationService.updated(authContext.profileId, since)

  companion object {

    // This is the upper bound applied to maxElements in getNotifications, regardless of what the
    // client requests.
    private const val MAX_ELEMENTS = 100
  }
}
