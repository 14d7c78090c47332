/*
 * Composite key class for UserGroupMember, pairing a group UUID with a profile Long. It is
 * Serializable and compares and hashes both parts, as a JPA id class needs.
 */
package de.braretix.notificationservice.persistence.model;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class UserGroupMemberId implements Serializable {

  private static final long serialVersionUID = 4737840164606884970L;

  private UUID _groupId;

  private Long _profileId;

  @Deprecated
  public UserGroupMemberId() {}

  public UserGroupMemberId(UUID groupId, Long profileId) {
    _groupId = groupId;
    _profileId = profileId;
  }

  /**
   * Builds the key from the wrapper types by taking the raw value from each one's getId.
   */
  public UserGroupMemberId(UserGroupId groupId, ProfileId profileId) {
    _groupId = groupId.getId();
    _profileId = profileId.getId();
  }

  public @Nonnull UUID getGroupId() {
    return _groupId;
  }

  public void setGroupId(UUID groupId) {
    _groupId = groupId;
  }

  public @Nonnull Long getProfileId() {
    return _profileId;
  }

  public void setProfileId(Long profileId) {
    _profileId = profileId;
  }

  /**
   * Objects.equals treats two nulls as equal, so a partly filled key still compares without
   * throwing.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof UserGroupMemberId)) return false;
    UserGroupMemberId that = (UserGroupMemberId) o;
    return Objects.equals(getGroupId(), that.getGroupId())
        && Objects.equals(getProfileId(), that.getProfileId());
  }

  /**
   * Objects.hash combines the parts in order as 31 × (31 + hash(groupId)) + hash(profileId).
   * Swapping the values between keys therefore usually changes the result.
   */
  @Override
  public int hashCode() {
    return Objects.hash(getGroupId(), getProfileId());
  }
}
