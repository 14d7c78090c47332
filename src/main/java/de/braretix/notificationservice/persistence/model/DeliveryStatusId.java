/*
 * Composite key class for DeliveryStatus, made of a notification id and a receiver id. It is
 * Serializable and defines equals and hashCode over both parts, so two keys naming the same pair
 * are treated as the same identity.
 */
package de.braretix.notificationservice.persistence.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class DeliveryStatusId implements Serializable {

  private static final long serialVersionUID = 1L;

  private UUID _notificationId;

  private String _receiverId;

  @Deprecated
  public DeliveryStatusId() {}

  public DeliveryStatusId(UUID notificationId, String receiverId) {
    _notificationId = notificationId;
    _receiverId = receiverId;
  }

  public @Nonnull UUID getNotificationId() {
    return _notificationId;
  }

  public void setNotificationId(UUID notificationId) {
    _notificationId = notificationId;
  }

  public @Nonnull String getReceiverId() {
    return _receiverId;
  }

  public void setReceiverId(String receiverId) {
    _receiverId = receiverId;
  }

  /**
   * Both equals and hashCode are built from this array, in the fixed order notificationId then
   * receiverId. That keeps equal keys hashing alike.
   */
  private @Nonnull Object[] hashObjects() {
    return new Object[] {_notificationId, _receiverId};
  }

  @Override
  public boolean equals(Object obj) {
    // Arrays.equals compares the elements pairwise with equals, and a null part matches only a
    // null.
    return obj == this
        || (obj != null
            && obj instanceof DeliveryStatusId
            && Arrays.equals(hashObjects(), ((DeliveryStatusId) obj).hashObjects()));
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(hashObjects());
  }
}
