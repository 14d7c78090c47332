/*
 * Entity holding the status of one notification for one receiver. Its primary key is the pair of
 * notification id and receiver id, declared through DeliveryStatusId, and its two @Id getters
 * match that class's properties by name and type. Each row also has a flag saying whether a mail
 * should be triggered and a marked flag.
 */
package de.braretix.notificationservice.persistence.model;

import de.braretix.notificationservice.model.NotificationStatus;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.IdClass;

@Entity
@ParametersAreNonnullByDefault
@IdClass(DeliveryStatusId.class)
public class DeliveryStatus extends AuditModel {

  private static final long serialVersionUID = 1L;

  private UUID _notificationId;

  private String _receiverId;

  private NotificationStatus _status;

  private boolean _shouldTriggerMail;

  private boolean _marked;

  /**
   * No-argument constructor for the persistence provider; application code uses the constructors
   * below.
   */
  @Deprecated
  public DeliveryStatus() {}

  public DeliveryStatus(
      UUID notificationId,
      String receiverId,
      NotificationStatus status,
      boolean shouldTriggerMail,
      boolean marked) {
    _notificationId = notificationId;
    _receiverId = receiverId;
    _status = status;
    _shouldTriggerMail = shouldTriggerMail;
    _marked = marked;
  }

  /**
   * Short form that defaults shouldTriggerMail to true and marked to false.
   */
  public DeliveryStatus(UUID notificationId, String receiverId, NotificationStatus status) {
    _notificationId = notificationId;
    _receiverId = receiverId;
    _status = status;
    _shouldTriggerMail = true;
    _marked = false;
  }

  @Id
  public @Nonnull UUID getNotificationId() {
    return _notificationId;
  }

  public void setNotificationId(UUID notificationId) {
    _notificationId = notificationId;
  }

  @Id
  public @Nonnull String getReceiverId() {
    return _receiverId;
  }

  public void setReceiverId(String receiverId) {
    _receiverId = receiverId;
  }

  /**
   * STRING stores the constant's name. Reordering NotificationStatus constants leaves stored rows
   * readable, but renaming a constant does not.
   */
  @Column(nullable = false)
  @Enumerated(EnumType.STRING)
  public @Nonnull NotificationStatus getStatus() {
    return _status;
  }

  public void setStatus(NotificationStatus status) {
    _status = status;
  }

  public boolean isShouldTriggerMail() {
    return _shouldTriggerMail;
  }

  public void setShouldTriggerMail(boolean shouldTriggerMail) {
    _shouldTriggerMail = shouldTriggerMail;
  }

  @Column(nullable = false)
  public boolean isMarked() {
    return _marked;
  }

  public void setMarked(boolean marked) {
    _marked = marked;
  }
}
