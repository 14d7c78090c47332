/*
 * Implements per-receiver notification operations: listing, counting, archiving, marking,
 * unmarking and reopening. Reads and state changes go through DeliveryStatusRepository, which
 * holds each receiver's status for a notification. Notification content is loaded in bulk from
 * NotificationRepository. After a change affecting a receiver, BrowserPushService is called for
 * that receiver. Receiver ids are passed to the repositories in their string form.
 */
package de.braretix.notificationservice.business;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.notificationclient.model.NotificationConcern;
import de.braretix.notificationclient.model.NotificationType;
import de.braretix.notificationservice.controller.exception.NotificationNotFoundException;
import de.braretix.notificationservice.model.Notification;
import de.braretix.notificationservice.model.NotificationStatus;
import de.braretix.notificationservice.model.NotificationsCount;
import de.braretix.notificationservice.persistence.DeliveryStatusRepository;
import de.braretix.notificationservice.persistence.NotificationRepository;
import de.braretix.notificationservice.persistence.model.DeliveryStatus;
import de.braretix.notificationservice.persistence.model.ProfileId;

import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class NotificationService {
    private final NotificationRepository _notificationRepository;
    private final DeliveryStatusRepository _deliveryStatusRepository;
    private final BrowserPushService _browserPushService;

    @Autowired
    public NotificationService(final NotificationRepository notificationRepository,
            final DeliveryStatusRepository deliveryStatusRepository, final BrowserPushService browserPushService) {
        _notificationRepository = notificationRepository;
        _deliveryStatusRepository = deliveryStatusRepository;
        _browserPushService = browserPushService;
    }

    /**
     * Returns at most maxElements notifications, newest first by notification timestamp, from the
     * first page only. PageRequest.of rejects a maxElements below 1. A null app selects the query
     * across all apps; otherwise only that app's notifications are returned.
     */
    @Nonnull
    public ImmutableList<Notification> getNotifications(final Locale locale, final ProfileId receiverId,
            final NotificationStatus status, final NotificationConcern concern, @Nullable final String app,
            final Instant before, final int maxElements) {
        final Page<DeliveryStatus> deliveryStatus;
        if (app == null) {
            deliveryStatus = _deliveryStatusRepository.findNotifications(receiverId.toString(), status, before,
                    NotificationType.forConcern(concern),
                    PageRequest.of(0, maxElements, Sort.Direction.DESC, "notification.timestamp"));
        } else {
            deliveryStatus = _deliveryStatusRepository.findNotificationsByApp(receiverId.toString(), status, before,
                    NotificationType.forConcern(concern), app,
                    PageRequest.of(0, maxElements, Sort.Direction.DESC, "notification.timestamp"));
        }
        // Loads all notifications of the page in one call instead of one query per status.
        final ImmutableMap<UUID, de.braretix.notificationservice.persistence.model.Notification> notifications = _notificationRepository
                .findByIds(deliveryStatus.get()
                        .map(DeliveryStatus::getNotificationId)
                        .collect(ImmutableSet.toImmutableSet()));
        // Keeps the page order and takes the marked flag from the delivery status, not from the
        // notification.
        return deliveryStatus.get()
                .map(ds -> Notification.fromDBNotification(locale, notifications.get(ds.getNotificationId()), ds.isMarked()))
                .collect(ImmutableList.toImmutableList());
    }

    /**
     * A zero update count means no delivery status matched this receiver and notification. In that
     * case nothing changed and no push is sent.
     */
    public void archiveNotification(final UUID notificationId, final ProfileId receiverId)
            throws NotificationNotFoundException {
        final int updated =
                _deliveryStatusRepository.setArchived(receiverId.toString(), notificationId, Instant.now());
        if (updated == 0) {
            throw new NotificationNotFoundException();
        }
        // Writes the pending update to the database before the push, so clients that reload on the
        // push read the archived state.
        _deliveryStatusRepository.flush();
        _browserPushService.pushNotificationsUpdated(receiverId);
    }

    /**
     * Archives every open, unmarked notification of the receiver for the concern's types,
     * optionally limited to one app, and returns their ids. The lookup and the update share one
     * transaction. With nothing to archive it returns an empty set, performs no update and sends
     * no push.
     */
    @Nonnull
    @Transactional
    public ImmutableSet<UUID> archiveAllUnmarkedNotifications(final ProfileId receiverId,
            final NotificationConcern concern, @Nullable final String app) {
        final ImmutableSet<NotificationType> types = NotificationType.forConcern(concern);
        final List<DeliveryStatus> allOpenAndUnmarked;
        if (app == null) {
            allOpenAndUnmarked =
                    _deliveryStatusRepository.findAllOpenAndUnmarked(receiverId.toString(), types);
        } else {
            allOpenAndUnmarked =
                    _deliveryStatusRepository.findAllOpenAndUnmarkedByApp(receiverId.toString(), types, app);
        }
        final ImmutableSet<UUID> notificationIds = allOpenAndUnmarked.stream()
                .map(DeliveryStatus::getNotificationId)
                .collect(ImmutableSet.toImmutableSet());
        if (notificationIds.size() > 0) {
            _deliveryStatusRepository.setArchived(notificationIds, receiverId.toString(), Instant.now());
            _deliveryStatusRepository.flush();
            _browserPushService.pushNotificationsUpdated(receiverId);
        }
        return notificationIds;
    }

    /**
     * Reads the open and archived counts as two separate queries in one transaction.
     */
    @Nonnull
    @Transactional
    public NotificationsCount getNotificationsCount(final ProfileId receiverId) {
        final int open =
                _deliveryStatusRepository.countByReceiverIdAndStatus(receiverId.toString(), NotificationStatus.OPEN);
        final int archived =
                _deliveryStatusRepository.countByReceiverIdAndStatus(receiverId.toString(), NotificationStatus.ARCHIVED);
        return new NotificationsCount(open, archived);
    }

    /**
     * Returns a single-entry map under the key "updated". The value is true when the repository
     * counts at least one change for the receiver since the given instant.
     */
    @Nonnull
    @Transactional
    public Map<String, Boolean> updated(final ProfileId receiverId, final Instant since) {
        final boolean updated =
                _deliveryStatusRepository.countUpdatesForReceiverSinceTimestamp(receiverId.toString(), since) > 0;
        return ImmutableMap.of("updated", updated);
    }

    public void markNotification(final UUID notificationId, final ProfileId receiverId)
            throws NotificationNotFoundException {
        // Same contract as archiveNotification: zero updated rows raise
        // NotificationNotFoundException and skip the push. No flush happens here.
        final int updated = _deliveryStatusRepository.mark(receiverId.toString(), notificationId, Instant.now());
        if (updated == 0) {
            throw new NotificationNotFoundException();
        }
        _browserPushService.pushNotificationsUpdated(receiverId);
    }

    public void unmarkNotification(final UUID notificationId, final ProfileId receiverId)
            throws NotificationNotFoundException {
        // Mirrors markNotification, using the unmark update.
        final int updated = _deliveryStatusRepository.unmark(receiverId.toString(), notificationId, Instant.now());
        if (updated == 0) {
            throw new NotificationNotFoundException();
        }
        _browserPushService.pushNotificationsUpdated(receiverId);
    }

    /**
     * Unlike the single-notification operations, the update count is not checked. Unknown ids pass
     * silently, and a push is sent even for an empty list.
     */
    public void moveToOpen(final List<UUID> notificationIds, final ProfileId receiverId) {
        _deliveryStatusRepository.setOpen(notificationIds, receiverId.toString(), Instant.now());
        _browserPushService.pushNotificationsUpdated(receiverId);
    }
}
