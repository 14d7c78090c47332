/*
 * Wraps a group UUID and converts it to and from the text form "USER_GROUP,<uuid>", the same
 * layout ProfileId uses with its own tag. Equality and hashing depend on the UUID alone.
 */
package de.braretix.notificationservice.persistence.model;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class UserGroupId implements Serializable {
  private static final long serialVersionUID = -4702768341683192225L;

  final UUID _id;

  public UserGroupId(final UUID id) {
    _id = id;
  }

  public UserGroupId(final String idString) {

    _id = parseIdString(idString);
  }

  @Nonnull
  public UUID getId() {
    return _id;
  }

  @Override
  public String toString() {
    return String.format("%s,%s", IdType.USER_GROUP.name(), _id.toString());
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (!(o instanceof UserGroupId that)) return false;

    return Objects.equals(_id, that._id);
  }

  @Override
  public int hashCode() {
    return Objects.hash(_id);
  }

  /**
   * Accepts only two comma-separated parts with the USER_GROUP tag; a PROFILE string or a
   * malformed UUID after the comma ends in IllegalArgumentException, the latter thrown by
   * UUID.fromString.
   */
  @Nonnull
  private static UUID parseIdString(final String idString) {

    String[] parts = idString.split(",");
    if (parts.length == 2 && parts[0].equals(IdType.USER_GROUP.name())) {
      return UUID.fromString(parts[1]);
    }
    throw new IllegalArgumentException("Invalid Id: " + idString);
  }
}
