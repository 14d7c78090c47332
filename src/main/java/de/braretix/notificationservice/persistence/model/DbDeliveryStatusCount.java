/*
 * Immutable pair of a receiver id and a count, with no persistence mapping of its own; both values
 * are fixed at construction and only read afterwards.
 */
package de.braretix.notificationservice.persistence.model;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class DbDeliveryStatusCount {
  private final String _receiverId;
  private final long _count;

  public DbDeliveryStatusCount(final String receiverId, final long count) {
    _receiverId = receiverId;
    _count = count;
  }

  @Nonnull
  public String getReceiverId() {
    return _receiverId;
  }

  public long getCount() {
    return _count;
  }
}
