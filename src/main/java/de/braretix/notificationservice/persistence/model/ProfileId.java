/*
 * Wraps a numeric profile id and converts it to and from the text form "PROFILE,<number>".
 * toString writes that form, and both the string constructor and fromString parse it, so id 42
 * round-trips through "PROFILE,42".
 */
package de.braretix.notificationservice.persistence.model;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ProfileId implements Serializable {
  private static final long serialVersionUID = 8156719555212736505L;

  long _id;

  public ProfileId(final long id) {
    _id = id;
  }

  public ProfileId(final String idString) {
    _id = parseIdString(idString);
  }

  public long getId() {
    return _id;
  }

  @Override
  public String toString() {
    return String.format("%s,%s", IdType.PROFILE.name(), _id);
  }

  @Nonnull
  public static ProfileId fromString(final String profileId) {

    return new ProfileId(parseIdString(profileId));
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (!(o instanceof ProfileId profileId)) return false;

    return Objects.equals(getId(), profileId.getId());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getId());
  }

  /**
   * Needs exactly one comma and the PROFILE tag: "PROFILE,42" gives 42, while "PROFILE,4,2" or
   * "USER_GROUP,42" throw IllegalArgumentException, and a non-numeric part after the comma throws
   * NumberFormatException from Long.parseLong.
   */
  @Nonnull
  private static Long parseIdString(final String idString) {

    String[] parts = idString.split(",");
    if (parts.length == 2 && parts[0].equals(IdType.PROFILE.name())) {
      return Long.parseLong(parts[1]);
    }
    throw new IllegalArgumentException("Invalid Id: " + idString);
  }
}
