/*
 * Immutable pair of a receiver id and a count. Both fields are final and set only by the
 * constructor, and the class has no persistence mapping of its own.
 */
package de.braretix.notificationservice.persistence.model;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class DeliveryStatusCount {

  private final String _receiverId;

  private final long _count;

  public DeliveryStatusCount(String receiverId, long count) {
    _receiverId = receiverId;
    _count = count;
  }

  public @Nonnull String getReceiverId() {
    return _receiverId;
  }

  public long getCount() {
    return _count;
  }
}
