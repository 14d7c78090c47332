/*
 * Composite key class for DbUserGroupMember, holding a group UUID and a profile number whose names
 * and types mirror the entity's @Id getters. It can be built from raw values or from the typed
 * UserGroupId and ProfileId wrappers; equals and hashCode compare the same two fields the entity
 * does.
 */
package de.braretix.notificationservice.persistence.model;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class DbUserGroupMemberId implements Serializable {
  private static final long serialVersionUID = 4737840164606884970L;

  private UUID _groupId;
  private Long _profileId;

  @Deprecated
  public DbUserGroupMemberId() {}

  public DbUserGroupMemberId(final UUID groupId, final Long profileId) {
    _groupId = groupId;
    _profileId = profileId;
  }

  /**
   * Unwraps the typed ids; the primitive long from ProfileId is boxed into the Long field, so a
   * key built this way never holds a null profile id.
   */
  public DbUserGroupMemberId(final UserGroupId groupId, final ProfileId profileId) {
    _groupId = groupId.getId();
    _profileId = profileId.getId();
  }

  @Nonnull
  public UUID getGroupId() {
    return _groupId;
  }

  public void setGroupId(final UUID groupId) {
    _groupId = groupId;
  }

  @Nonnull
  public Long getProfileId() {
    return _profileId;
  }

  public void setProfileId(final Long profileId) {
    _profileId = profileId;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (!(o instanceof DbUserGroupMemberId that)) return false;

    return Objects.equals(getGroupId(), that.getGroupId())
        && Objects.equals(getProfileId(), that.getProfileId());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getGroupId(), getProfileId());
  }
}
