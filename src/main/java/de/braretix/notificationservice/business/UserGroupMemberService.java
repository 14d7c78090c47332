/*
 * Writes user group membership changes and computes a checksum over every stored membership.
 * updateMembers applies saves and deletes in one transaction. getUserGroupMembershipChecksum reads
 * all rows in a read-only transaction and hashes their sorted text form.
 */
package de.braretix.notificationservice.business;

import de.braretix.notificationservice.persistence.UserGroupMemberRepository;
import de.braretix.notificationservice.persistence.model.DbUserGroupMember;
import de.braretix.notificationservice.persistence.model.ProfileId;
import de.braretix.notificationservice.persistence.model.UserGroupId;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@ParametersAreNonnullByDefault
public class UserGroupMemberService {
    private final UserGroupMemberRepository _userGroupMemberRepository;

    @Autowired
    public UserGroupMemberService(final UserGroupMemberRepository userGroupMemberRepository) {
        _userGroupMemberRepository = userGroupMemberRepository;
    }

    @Transactional
    public void updateMembers(final List<DbUserGroupMember> membersToSave, final List<DbUserGroupMember> membersToDelete) {
        // Saves run before deletes, so a member present in both lists is saved and then deleted. A
        // runtime exception in either step rolls back both.
        _userGroupMemberRepository.saveAll(membersToSave);
        _userGroupMemberRepository.deleteAll(membersToDelete);
    }

    /**
     * SHA-256 (hex) over all stored memberships, each as "USER_GROUP,&lt;uuid&gt;@PROFILE,&lt;n&gt;",
     * sorted and joined by line breaks. The people service computes its checksum the same way.
     */
    @Transactional(readOnly = true)
    public String getUserGroupMembershipChecksum() {
        final String memberships = _userGroupMemberRepository.findAll().stream()
                .map(member -> new UserGroupId(member.getGroupId()) + "@" + new ProfileId(member.getProfileId()))
                .sorted()
                .collect(Collectors.joining("\n"));
        // HashCode.toString renders the digest as lowercase hex.
        return Hashing.sha256().hashString(memberships, StandardCharsets.UTF_8).toString();
    }
}
