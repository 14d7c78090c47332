/*
 * JPA entity for one row of table UserGroupMember, keyed by the pair of group id and profile id
 * through DbUserGroupMemberId. An entity can be built from raw values or copied from a key object.
 * Equality and hashing use only the two key fields, so audit data inherited from DbAuditModel
 * never affects them.
 */
package de.braretix.notificationservice.persistence.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@Entity
@Table(name = "UserGroupMember")
@ParametersAreNonnullByDefault
@IdClass(DbUserGroupMemberId.class)
public class DbUserGroupMember extends DbAuditModel {
  private static final long serialVersionUID = 7800881793182417722L;

  private UUID _groupId;
  private Long _profileId;

  @Deprecated
  public DbUserGroupMember() {}

  /**
   * @param profileId adds this profile to the group
   * @param groupId to add profile to
   */
  public DbUserGroupMember(final Long profileId, final UUID groupId) {

    // Argument order here is profile then group, the reverse of the raw-value DbUserGroupMemberId
    // constructor, so arguments must not be passed in key order.
    _profileId = profileId;
    _groupId = groupId;
  }

  /**
   * Copies both key fields, so the new entity equals any other entity built for that same key.
   */
  public DbUserGroupMember(final DbUserGroupMemberId id) {

    _profileId = id.getProfileId();
    _groupId = id.getGroupId();
  }

  @Id
  @Nonnull
  public UUID getGroupId() {
    return _groupId;
  }

  public void setGroupId(final UUID groupId) {
    _groupId = groupId;
  }

  @Id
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
    if (!(o instanceof DbUserGroupMember that)) return false;

    return Objects.equals(getGroupId(), that.getGroupId())
        && Objects.equals(getProfileId(), that.getProfileId());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getGroupId(), getProfileId());
  }
}
