/*
 * Entity linking a profile, identified by a Long, to a group, identified by a UUID. Its primary
 * key is that pair, declared through UserGroupMemberId. Equality and hashing use the two key parts
 * only, so two instances for the same membership are equal.
 */
package de.braretix.notificationservice.persistence.model;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;

@Entity
@ParametersAreNonnullByDefault
@IdClass(UserGroupMemberId.class)
public class UserGroupMember extends AuditModel {

  private static final long serialVersionUID = 7800881793182417722L;

  private UUID _groupId;

  private Long _profileId;

  @Deprecated
  public UserGroupMember() {}

  /**
   * Takes the profile id first and the group id second, the reverse of UserGroupMemberId's
   * constructor.
   */
  public UserGroupMember(Long profileId, UUID groupId) {
    _profileId = profileId;
    _groupId = groupId;
  }

  /**
   * Copies both parts from an existing key, so a membership can be built straight from its id.
   */
  public UserGroupMember(UserGroupMemberId id) {
    _profileId = id.getProfileId();
    _groupId = id.getGroupId();
  }

  @Id
  public @Nonnull UUID getGroupId() {
    return _groupId;
  }

  public void setGroupId(UUID groupId) {
    _groupId = groupId;
  }

  @Id
  public @Nonnull Long getProfileId() {
    return _profileId;
  }

  public void setProfileId(Long profileId) {
    _profileId = profileId;
  }

  /**
   * The check uses instanceof rather than an exact class match, and reads values through the
   * getters, so subclass instances are compared by the same two values.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof UserGroupMember)) return false;
    UserGroupMember that = (UserGroupMember) o;
    return Objects.equals(getGroupId(), that.getGroupId())
        && Objects.equals(getProfileId(), that.getProfileId());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getGroupId(), getProfileId());
  }
}
