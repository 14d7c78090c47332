/*
 * Exposes the current profile's notifications over HTTP under /api/notification: listing,
 * counting, archiving, reopening, marking and unmarking them, and checking for changes. Every
 * handler resolves the receiver through getCurrentProfileId() and passes it to the single
 * NotificationService, so no caller can name another profile. Timestamps arrive as ISO date-times
 * without an offset and are read as UTC before they reach the service. Only the archive, mark and
 * unmark handlers catch NotificationNotFoundException, and they turn it into a 404. Every other
 * exception is left to Spring.
 */
package de.braretix.notificationservice.controller;

import de.braretix.notificationclient.model.NotificationConcern;
import de.braretix.notificationservice.business.NotificationService;
import de.braretix.notificationservice.exception.NotificationNotFoundException;
import de.braretix.notificationservice.model.Notification;
import de.braretix.notificationservice.model.NotificationStatus;
import de.braretix.notificationservice.model.NotificationsCount;
import de.braretix.notificationservice.persistence.model.ProfileId;
import de.braretix.notificationservice.util.ControllerUtil;

import io.swagger.v3.oas.annotations.Operation;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * Controller for notifications of profiles.
 */
@Controller
@RequestMapping("/api/notification")
@ParametersAreNonnullByDefault
public class NotificationController {
	/**
	 * Service that does all the work. Handlers hold no state of their own, so they only adapt
	 * request parameters to its calls.
	 */
	private final NotificationService _notificationService;

	/**
	 * Constructor.
	 * 
	 * @param notificationService notification service for logic access
	 */
	@Autowired
	public NotificationController(final NotificationService notificationService) {
		_notificationService = notificationService;
	}

	@Nonnull
	private static ProfileId getCurrentProfileId() {
		// Resolved fresh on each call, inside each handler, so a handler always acts for the
		// profile of the request being served.
		return ControllerUtil.INSTANCE.getCurrentProfileId();
	}

	/**
	 * Returns notification for the current user.
	 *
	 */
	@RequestMapping(value = "", method = RequestMethod.GET)
	@ResponseBody
	@Nonnull
	@Operation(summary = "Return localized notifications for the current user", description
			= "Only notification with the given status and before the given date are returned. If date isn't given, the current time will be used.")
	public List<Notification> getNotifications(@RequestParam(name = "locale", defaultValue = "en") final String locale,
			@RequestParam(name = "status", defaultValue = "OPEN") final NotificationStatus status,
			@Nullable @RequestParam(value = "date", required = false) @DateTimeFormat(
					iso = DateTimeFormat.ISO.DATE_TIME) final LocalDateTime date,
			@RequestParam(value = "maxElements", defaultValue = "20") final int maxElements,
			@RequestParam(value = "concern", defaultValue = "ALL", required = false) final NotificationConcern concern,
			@Nullable @RequestParam(value = "app", required = false) final String app) {

		// Cut-off instant for the query. A missing date means "everything up to now".
		final Instant localDate;
		if (date != null) {
			// The offset-less value is read as UTC wall time, whatever the server's zone. For
			// example, 10:00 given becomes 10:00Z, not 10:00 in local time.
			localDate = date.toInstant(ZoneOffset.UTC);
		}
		else {
			localDate = Instant.now();
		}
		// The tag is parsed with Locale.forLanguageTag, so "de-DE" gives German/Germany and the
		// default "en" gives English. maxElements goes through without any range check. The
		// argument order (status, concern, app, instant, count) must match the service signature.
		final List<Notification> notifications = _notificationService.getNotifications(Locale.forLanguageTag(locale),
				getCurrentProfileId(), status, concern,
				app, localDate, maxElements);

		return notifications;
	}

	/**
	 * Archive notification.
	 */
	@RequestMapping(value = "/archive/{notificationId}", method = RequestMethod.PUT)
	@Operation(summary = "Move notification into archive")
	@ResponseStatus(HttpStatus.OK)
	public void archiveNotification(@PathVariable final UUID notificationId) {

		// Profile lookup and archive share one try block, but only a missing notification is
		// mapped. Any other failure propagates unchanged.
		try {
			final ProfileId receiverId = getCurrentProfileId();
			_notificationService.archiveNotification(notificationId, receiverId);
		}
		catch (final NotificationNotFoundException ex) {
			// Becomes HTTP 404 with the id in the reason, and the original exception is kept as
			// its cause.
			throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Notification " + notificationId + " not found", ex);
		}
	}

	/**
	 * Archive all notifications that are `open` and not marked.
	 */
	@RequestMapping(value = "/archive", method = RequestMethod.PUT)
	@ResponseBody
	@Nonnull
	@Operation(summary = "Archive all unread and unmarked notifications.", description = "Returns the ids of the modified notifications.")
	@ResponseStatus(HttpStatus.OK)
	public Set<UUID> archiveAllNotifications(@RequestParam(value = "concern", defaultValue = "ALL", required = false)
	final NotificationConcern concern,
			@Nullable @RequestParam(value = "app", required = false) final String app) {

		final ProfileId receiverId = getCurrentProfileId();
		// Returns the ids the service reports as changed. A null app is passed through as is, so
		// the service decides what "no app" means.
		return _notificationService.archiveAllUnmarkedNotifications(receiverId, concern, app);
	}

	/**
	 * Same shape as archiveNotification: a not-found notification for this receiver becomes 404,
	 * and success returns 200 with no body.
	 */
	@RequestMapping(value = "/{notificationId}/mark", method = RequestMethod.PUT)
	@Operation(summary = "Setting a marker for a specific notification and move its status to OPEN if it was previously ARCHIVED")
	@ResponseStatus(HttpStatus.OK)
	public void markNotification(@PathVariable final UUID notificationId) {
		try {
			final ProfileId receiverId = getCurrentProfileId();
			_notificationService.markNotification(notificationId, receiverId);
		}
		catch (final NotificationNotFoundException ex) {
			throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Notification " + notificationId + " not found", ex);
		}
	}

	/**
	 * Mirror of markNotification that calls the service's unmark operation, with the same 404
	 * mapping.
	 */
	@RequestMapping(value = "/{notificationId}/unmark", method = RequestMethod.PUT)
	@Operation(summary = "Remove a previously set marker from a specific notification")
	@ResponseStatus(HttpStatus.OK)
	public void unmarkNotification(@PathVariable final UUID notificationId) {
		try {
			final ProfileId receiverId = getCurrentProfileId();
			_notificationService.unmarkNotification(notificationId, receiverId);
		}
		catch (final NotificationNotFoundException ex) {
			throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Notification " + notificationId + " not found", ex);
		}
	}

	/**
	 * Undo archive
	 */
	@RequestMapping(value = "/open", method = RequestMethod.PUT)
	@Operation(summary = "Set the status of the provided notifications to OPEN")
	@ResponseStatus(HttpStatus.OK)
	public void moveToOpen(@RequestBody final List<UUID> notificationIds) {

		// Unlike the single-id handlers, this one does no not-found mapping, so how unknown ids in
		// the body are treated rests on the service.
		final ProfileId receiverId = getCurrentProfileId();
		_notificationService.moveToOpen(notificationIds, receiverId);
	}

	/**
	 * Return the count of open and archived notifications.
	 *
	 */
	@RequestMapping(value = "/count", method = RequestMethod.GET)
	@ResponseBody
	@Nonnull
	@Operation(summary = "Return count of open and archived notifications")
	public NotificationsCount getNotificationsCount() {
		// Counts are computed by the service for the current profile only.
		return _notificationService.getNotificationsCount(getCurrentProfileId());
	}

	/**
	 *  Check if changes in the list of notifications happened.
	 */
	@RequestMapping(value = "/updated", method = RequestMethod.GET, produces = "application/json")
	@ResponseBody
	@Nonnull
	@Operation(summary = "Return whether there were changes since a specific date")
	public Map<String, Boolean> updatedSince(@RequestParam("since") @DateTimeFormat(
			iso = DateTimeFormat.ISO.DATE_TIME) final LocalDateTime since) {
		// since is required, so Spring rejects the request before this line if it is absent. Like
		// the listing date, it is read as UTC.
		final Instant localSince = since.toInstant(ZoneOffset.UTC);
		return _notificationService.updated(getCurrentProfileId(), localSince);
	}
}
