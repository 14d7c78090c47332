package de.braretix.notificationservice.persistence.model;

import de.braretix.notificationservice.model.NotificationStatus;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/** Holds the delivery status of a {@link DbNotification} for a receiver. */
@Entity
@Table(name = "DeliveryStatus")
@ParametersAreNonnullByDefault
@IdClass(DbDeliveryStatusId.class)
public class DbDeliveryStatus extends DbAuditModel {
  private static final long serialVersionUID = 1L;

  /**
   * Annotations sit on the getters, so JPA reads and writes these fields through the accessors.
   * Notification id and receiver id together form the key, giving one row per notification and
   * receiver.
   */
  private UUID _notificationId;

  private String _receiverId;
  private NotificationStatus _status;
  private boolean _shouldTriggerMail;
  private boolean _marked;

  /**
   * Only for JPA, which needs a no-argument constructor; it leaves every field unset.
   */
  @Deprecated
  public DbDeliveryStatus() {}

  /**
   * Creates a new instance.
   *
   * @param notificationId id of related notification
   * @param receiverId id of related receiver
   * @param status status of the notification for the receiver
   * @param shouldTriggerMail true if a mail should be sent to the receiver
   * @param marked true if the notification is marked by the receiver
   */
  public DbDeliveryStatus(
      final UUID notificationId,
      final String receiverId,
      final NotificationStatus status,
      final boolean shouldTriggerMail,
      final boolean marked) {
    _notificationId = notificationId;
    _receiverId = receiverId;
    _status = status;
    _shouldTriggerMail = shouldTriggerMail;
    _marked = marked;
  }

  /** Creates an instance that triggers a mail and is not marked. */
  public DbDeliveryStatus(
      final UUID notificationId, final String receiverId, final NotificationStatus status) {
    // Defaults: a mail is triggered and the notification starts unmarked.
    _notificationId = notificationId;
    _receiverId = receiverId;
    _status = status;
    _shouldTriggerMail = true;
    _marked = false;
  }

  /** The unique id of the {@link DbNotification}. */
  @Id
  @Nonnull
  public UUID getNotificationId() {
    return _notificationId;
  }

  public void setNotificationId(final UUID notificationId) {
    _notificationId = notificationId;
  }

  /** The unique id of the receiver. */
  @Id
  @Nonnull
  public String getReceiverId() {
    return _receiverId;
  }

  public void setReceiverId(final String receiverId) {
    _receiverId = receiverId;
  }

  /** The status of the {@link DbNotification} for the receiver. */
  @Nonnull
  @Enumerated(EnumType.STRING)
  @Column(nullable = false)
  public NotificationStatus getStatus() {
    // Stored as the enum constant name, so renaming a NotificationStatus constant leaves existing
    // rows without a matching value.
    return _status;
  }

  public void setStatus(final NotificationStatus status) {
    _status = status;
  }

  /**
   * Mapped as the property shouldTriggerMail because of the is-prefix.
   */
  public boolean isShouldTriggerMail() {
    return _shouldTriggerMail;
  }

  public void setShouldTriggerMail(final boolean shouldTriggerMail) {
    _shouldTriggerMail = shouldTriggerMail;
  }

  /** Marked by the receiver. */
  @Column(nullable = false)
  public boolean isMarked() {
    return _marked;
  }

  public void setMarked(final boolean marked) {
    _marked = marked;
  }
}
