/*
 * Composite primary key of DbDeliveryStatus, built from a notification id and a receiver id whose
 * names and types match the entity's two @Id getters, as JPA requires for an id class. Equality
 * and hashing both go through one array of the two fields, so keys holding the same pair are equal
 * and hash alike.
 */
package de.braretix.notificationservice.persistence.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/** Primary key of {@link DbDeliveryStatus}. */
@ParametersAreNonnullByDefault
public class DbDeliveryStatusId implements Serializable {

  private static final long serialVersionUID = 1L;

  private UUID _notificationId;
  private String _receiverId;

  /**
   * Kept for JPA, which creates key instances reflectively; application code should use the
   * two-argument constructor.
   */
  @Deprecated
  public DbDeliveryStatusId() {}

  /**
   * Creates a new instance.
   *
   * @param notificationId id of related notification
   * @param receiverId id of related receiver
   */
  public DbDeliveryStatusId(final UUID notificationId, final String receiverId) {
    _notificationId = notificationId;
    _receiverId = receiverId;
  }

  @Nonnull
  public UUID getNotificationId() {
    return _notificationId;
  }

  public void setNotificationId(final UUID notificationId) {
    _notificationId = notificationId;
  }

  /** The unique id of the receiver. */
  @Nonnull
  public String getReceiverId() {
    return _receiverId;
  }

  public void setReceiverId(final String receiverId) {
    _receiverId = receiverId;
  }

  /**
   * Shared by equals and hashCode so both use the same fields in the same order.
   */
  @Nonnull
  private Object[] hashObjects() {
    return new Object[] {_notificationId, _receiverId};
  }

  @Override
  public boolean equals(final Object obj) {
    return obj == this
        || obj != null
            && obj instanceof DbDeliveryStatusId
            && Arrays.equals(hashObjects(), ((DbDeliveryStatusId) obj).hashObjects());
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(hashObjects());
  }
}
