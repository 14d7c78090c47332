package de.braretix.notificationservice.persistence;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;

import de.braretix.notificationclient.model.NotificationType;
import de.braretix.notificationservice.model.NotificationStatus;
import de.braretix.notificationservice.persistence.model.DbDeliveryStatus;
import de.braretix.notificationservice.persistence.model.DbDeliveryStatusCount;
import de.braretix.notificationservice.persistence.model.DbDeliveryStatusId;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/** Database abstraction for notification delivery statuses. */
@ParametersAreNonnullByDefault
public interface DeliveryStatusRepository
    extends JpaRepository<DbDeliveryStatus, DbDeliveryStatusId> {

  /**
   * Only notifications strictly older than the timestamp are returned, so passing the timestamp of
   * the last item already seen leaves that item out of the next page.
   */
  @Nonnull
  @Query(
      "SELECT deliveryStatus FROM DbDeliveryStatus deliveryStatus"
          + " INNER JOIN DbNotification notification"
          + " ON deliveryStatus.notificationId = notification.id"
          + " WHERE deliveryStatus.receiverId = :receiverId"
          + " AND deliveryStatus.status = :status"
          + " AND notification.type IN :types"
          + " AND notification.timestamp < :timestamp")
  Page<DbDeliveryStatus> findNotifications(
      @Param("receiverId") String receiverId,
      @Param("status") NotificationStatus status,
      @Param("timestamp") Instant timestamp,
      @Param("types") Set<NotificationType> types,
      Pageable page);

  /**
   * Same filter as findNotifications, further limited to notifications whose appId equals the
   * given app.
   */
  @Nonnull
  @Query(
      "SELECT deliveryStatus FROM DbDeliveryStatus deliveryStatus"
          + " INNER JOIN DbNotification notification"
          + " ON deliveryStatus.notificationId = notification.id"
          + " WHERE deliveryStatus.receiverId = :receiverId"
          + " AND deliveryStatus.status = :status"
          + " AND notification.type IN :types"
          + " AND notification.appId = :app"
          + " AND notification.timestamp < :timestamp")
  Page<DbDeliveryStatus> findNotificationsByApp(
      @Param("receiverId") String receiverId,
      @Param("status") NotificationStatus status,
      @Param("timestamp") Instant timestamp,
      @Param("types") Set<NotificationType> types,
      @Param("app") String app,
      Pageable page);

  @Deprecated
  @Nonnull
  @Transactional
  Page<DbDeliveryStatus>
      findByReceiverIdAndStatusAndMarkedAndShouldTriggerMail(
          String receiverId,
          NotificationStatus status,
          boolean marked,
          boolean shouldTriggerMail,
          Pageable page);

  /**
   * Sorted by receiver id so that all rows of one receiver arrive next to each other and can be
   * grouped in a single pass.
   */
  @Nonnull
  List<DbDeliveryStatus>
      findAllByShouldTriggerMailAndStatusOrderByReceiverId(boolean shouldTriggerMail, NotificationStatus status);

  /**
   * Delegates to the set-based overload, so a single archive keeps the same update rules: status
   * ARCHIVED, mail trigger and mark cleared.
   */
  @Modifying
  @Transactional
  default int setArchived(@Param("receiverId") final String receiverId,
      @Param("notificationId") final UUID notificationId, @Param("updatedAt") final Instant updatedAt) {
    return setArchived(ImmutableSet.of(notificationId), receiverId, updatedAt);
  }

  int deleteByReceiverId(
      @Param("receiverId") String receiverId);

  /**
   * Upper bound for values bound into one IN list; the batched default methods split larger inputs
   * into chunks of this size, e.g. 2,500 ids become three queries of 1,000, 1,000 and 500.
   */
  int MAX_IN_CLAUSE_PARAMS = 1_000;

  /**
   * Sets all notifications from the given set performed on the given receiver
   * as archived.
   *
   * @param notificationIds notifications to mark as archived.
   * @param receiverId receiver the notifications should be set archived for.
   * @return Number of notifications that were set as archived.
   */
  @Transactional
  default int setArchived(
      @Param("notificationIds") final Set<UUID> notificationIds,
      @Param("receiverId") final String receiverId,
      @Param("updatedAt") final Instant updatedAt) {
    // A lambda cannot reassign a local, so the per-batch update counts are summed in an
    // AtomicInteger. An empty set runs no query and returns 0.
    final AtomicInteger count = new AtomicInteger(0);
    // All batches run inside this method's transaction, so later batches see the rows changed by
    // earlier ones.
    Iterators.partition(notificationIds.iterator(), MAX_IN_CLAUSE_PARAMS)
        .forEachRemaining(batchOfNotificationIds ->
            count.addAndGet(
                setArchivedUnbatched(batchOfNotificationIds, receiverId, updatedAt)));
    return count.get();
  }

  /**
   * Sets all notifications from the given list performed on the given receiver
   * as archived. Should only be called from the batched setArchived method.
   *
   * @param notificationIds notifications to mark as archived, where length <=
   * MAX_IN_CLAUSE_PARAMS.
   * @param receiverId receiver the notifications should be set archived for.
   * @return Number of notifications that were set as archived.
   */
  @Deprecated
  @Modifying
  @Query(
      "UPDATE DbDeliveryStatus d"
          + " SET d.status = 'ARCHIVED', d.shouldTriggerMail = false, d.marked = false, d.updatedAt = :updatedAt"
          + " WHERE d.notificationId IN :notificationIds"
          + " AND d.receiverId = :receiverId")
  int setArchivedUnbatched(@Param("notificationIds") List<UUID> notificationIds,
      @Param("receiverId") String receiverId,
      @Param("updatedAt") Instant updatedAt);

  /**
   * Only OPEN rows that are not marked are returned; marked or archived ones are excluded.
   */
  @Nonnull
  @Query(
      "SELECT d FROM DbDeliveryStatus d"
          + " INNER JOIN DbNotification n ON d.notificationId = n.id"
          + " WHERE d.receiverId = :receiverId AND d.status = 'OPEN'"
          + " AND n.type IN :types"
          + " AND d.marked = false")
  List<DbDeliveryStatus> findAllOpenAndUnmarked(
      @Param("receiverId") String receiverId,
      @Param("types") Set<NotificationType> types);

  @Nonnull
  @Query(
      "SELECT d FROM DbDeliveryStatus d"
          + " INNER JOIN DbNotification n ON d.notificationId = n.id"
          + " WHERE d.receiverId = :receiverId AND d.status = 'OPEN'"
          + " AND n.type IN :types"
          + " AND n.appId = :app"
          + " AND d.marked = false")
  List<DbDeliveryStatus> findAllOpenAndUnmarkedByApp(
      @Param("receiverId") String receiverId,
      @Param("types") Set<NotificationType> types,
      @Param("app") String app);

  /** Returns all recipients that should receive a notification mail. */
  @Query(
      "SELECT DISTINCT d.receiverId FROM DbDeliveryStatus d"
          + " WHERE d.shouldTriggerMail = true")
  @Nonnull
  List<String> distinctReceivers();

  /**
   * Matches whole entities in the IN list. Unlike the other updates, updatedAt is left unchanged,
   * so countUpdatesForReceiverSinceTimestamp does not count disabled triggers.
   */
  @Modifying
  @Deprecated
  @Query(
      "UPDATE DbDeliveryStatus d"
          + " SET d.shouldTriggerMail = false"
          + " WHERE d IN :status")
  int disableMailTriggersUnbatched(
      @Param("status") List<DbDeliveryStatus> status);

  /**
   * Disable a mail trigger for each of the specified delivery statuses.
   *
   * @param status The delivery statuses for which the trigger should be
   * disabled.
   * @return The amount of triggers that were disabled.
   */
  @Transactional
  default int disableMailTriggers(
      @Param("status") final List<DbDeliveryStatus> status) {
    // An empty list runs no query and returns 0.
    final AtomicInteger count = new AtomicInteger();
    Iterators.partition(status.iterator(), MAX_IN_CLAUSE_PARAMS)
        .forEachRemaining(
            batchOfStatus -> count.addAndGet(
                disableMailTriggersUnbatched(batchOfStatus)));
    return count.get();
  }

  int countByReceiverIdAndStatus(String id, NotificationStatus status);

  /**
   * Counts the amount of status updates which happened since a particular
   * point in time for a certain receiver.
   *
   * @param receiverId Receiver to count all events for.
   * @param since Timestamp after which status updates are counted; earlier
   * ones are skipped.
   * @return The amount of events found for the given receiver after the given
   * timestamp.
   */
  @Query(
      "SELECT count(ds.notificationId) from DbDeliveryStatus ds"
          + " WHERE ds.updatedAt > :since AND ds.receiverId = :receiverId")
  int countUpdatesForReceiverSinceTimestamp(
      @Param("receiverId") String receiverId,
      @Param("since") Instant since);

  /**
   * The ordering by receiver id holds only within one call, i.e. within one batch of at most
   * MAX_IN_CLAUSE_PARAMS receivers.
   */
  @Deprecated
  @Query(
      "SELECT d FROM DbDeliveryStatus d"
          + " WHERE d.receiverId IN :receiverIds AND d.shouldTriggerMail = true"
          + " ORDER BY d.receiverId")
  @Nonnull
  List<DbDeliveryStatus> getStatusWithActiveTriggerForReceiversUnbatched(
      @Param("receiverIds") List<String> receiverId);

  /** Gets all delivery statuses of the given receivers whose mail trigger is active.
   *
   * @param receiverIds List of all receivers for which to get delivery statuses.
   * @return a list of delivery statuses, that are currently marked to be sent as summary.
   */
  @Nonnull
  default List<DbDeliveryStatus> getStatusWithActiveTriggerForReceivers(
      final List<String> receiverIds) {
    // Batch results are appended in the order of the input list, so with more than
    // MAX_IN_CLAUSE_PARAMS receivers the combined list is sorted only within each batch, not as a
    // whole.
    final List<DbDeliveryStatus> status = new ArrayList<>();
    Iterators.partition(receiverIds.iterator(), MAX_IN_CLAUSE_PARAMS)
      .forEachRemaining(
        batchOfReceiverIds -> status.addAll(
            getStatusWithActiveTriggerForReceiversUnbatched(batchOfReceiverIds)));
    return status;
  }

  /** Gets status counts, grouped by a list of receiver ids.
   *
   * @param receiverIds List of all receivers for which to get status counts.
   * @return a list of delivery status counts, grouped by receiver id.
   */
  @Deprecated
  @Nonnull
  @Query(
      "SELECT new de.braretix.notificationservice.persistence.model.DbDeliveryStatusCount"
          + "(ds.receiverId, count(ds))"
          + " FROM DbDeliveryStatus ds"
          + " WHERE ds.receiverId IN :receiverIds AND ds.status = :status"
          + " GROUP BY ds.receiverId")
  List<DbDeliveryStatusCount> countByReceiverIdsAndStatusAsList(
      @Param("receiverIds") List<String> receiverIds,
      @Param("status") NotificationStatus status);

  /** Batched wrapper for countByReceiverIdsAndStatusAsList.
   *
   * @param receiverIds List of all receivers for which to get status counts.
   * @param status Filter entries for this status.
   * @return a map of delivery status counts, grouped by receiver id.
   */
  @Nonnull
  default ImmutableMap<String, Integer> countByReceiverIdsAndStatus(
      final Set<String> receiverIds,
      final NotificationStatus status) {
    // Receivers without any row in the given status get no group and are absent from the map
    // rather than mapped to 0. The input is a set, so batches never overlap and putAll never
    // overwrites an entry. Math.toIntExact throws ArithmeticException if a count exceeds the int
    // range.
    final Map<String, Integer> counts = new HashMap<>();
    Iterators.partition(receiverIds.iterator(), MAX_IN_CLAUSE_PARAMS)
    .forEachRemaining(
        batchOfReceiverIds -> counts.putAll(
          countByReceiverIdsAndStatusAsList(batchOfReceiverIds, status)
            .stream()
            .collect(
              ImmutableMap.toImmutableMap(
                DbDeliveryStatusCount::getReceiverId,
                ds -> Math.toIntExact(ds.getCount())))));

    return ImmutableMap.copyOf(counts);
  }

  /**
   * Marking also sets the status to OPEN, with no filter on the current status, so marking an
   * archived notification reopens it.
   */
  @Modifying
  @Query(
      "UPDATE DbDeliveryStatus d"
          + " SET d.status = 'OPEN', d.marked = true, d.updatedAt = :updatedAt"
          + " WHERE d.notificationId = :notificationId AND d.receiverId = :receiverId")
  @Transactional
  int mark(@Param("receiverId") String receiverId,
      @Param("notificationId") UUID notificationId, @Param("updatedAt") Instant updatedAt);

  /**
   * Only the mark flag and updatedAt change; the status stays as it is.
   */
  @Modifying
  @Query(
      "UPDATE DbDeliveryStatus d"
          + " SET d.marked = false, d.updatedAt = :updatedAt"
          + " WHERE d.notificationId = :notificationId"
          + " AND d.receiverId = :receiverId")
  @Transactional
  int unmark(@Param("receiverId") String receiverId,
      @Param("notificationId") UUID notificationId, @Param("updatedAt") Instant updatedAt);

  /**
   * Only rows currently ARCHIVED are updated, so notifications that are already OPEN are not
   * counted in the result.
   */
  @Deprecated
  @Modifying
  @Query(
      "UPDATE DbDeliveryStatus d"
          + " SET d.status = 'OPEN', d.updatedAt = :updatedAt"
          + " WHERE d.notificationId IN :notificationIds"
          + " AND d.receiverId = :receiverId"
          + " AND d.status = 'ARCHIVED'")
  int setOpenUnbatched(
      @Param("notificationIds") List<UUID> notificationIds,
      @Param("receiverId") String receiverId,
      @Param("updatedAt") Instant updatedAt);

  /**
   * Sets the status of the given archived notifications to {@code OPEN}. Only
   * notifications in the given list that actually belong to the given receiver
   * are modified.
   *
   * @param notificationIds the IDs of the notifications whose status should be updated.
   * @param receiverId the receiver from whom the status is requested. Only notification
   * of this user will be modified, the other notifications are skipped.
   * @param updatedAt timestamp of the update.
   * @return amount of notifications updated.
   */
  @Transactional
  default int setOpen(
      @Param("notificationIds") final List<UUID> notificationIds,
      @Param("receiverId") final String receiverId,
      @Param("updatedAt") final Instant updatedAt) {
    // A duplicate id is counted once: after the first update the row is OPEN, so later matches in
    // another batch fail the ARCHIVED condition.
    final AtomicInteger count = new AtomicInteger(0);
    Iterators.partition(notificationIds.iterator(), MAX_IN_CLAUSE_PARAMS)
        .forEachRemaining(batchOfNotificationIds ->
            count.addAndGet(
                setOpenUnbatched(batchOfNotificationIds, receiverId, updatedAt)));
    return count.get();
  }
}
