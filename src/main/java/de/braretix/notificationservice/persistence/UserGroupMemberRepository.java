/*
 * Gives JPA access to user group membership rows, keyed by a composite id, and lists every member
 * row of one group.
 */
package de.braretix.notificationservice.persistence;

import de.braretix.notificationservice.persistence.model.DbUserGroupMember;
import de.braretix.notificationservice.persistence.model.DbUserGroupMemberId;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
@ParametersAreNonnullByDefault
public interface UserGroupMemberRepository
    extends JpaRepository<DbUserGroupMember, DbUserGroupMemberId> {

  /**
   * Spring Data derives the query from the method name, and a group with no members yields an
   * empty list.
   */
  @Nonnull
  List<DbUserGroupMember> findAllByGroupId(UUID groupId);
}
