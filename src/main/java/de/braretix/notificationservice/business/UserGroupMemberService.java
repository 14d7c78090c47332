package de.braretix.notificationservice.business;

import de.braretix.notificationservice.persistence.UserGroupMemberRepository;
import de.braretix.notificationservice.persistence.model.UserGroupMember;

import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class UserGroupMemberService {
    private final UserGroupMemberRepository _userGroupMemberRepository;

    @Autowired
    public UserGroupMemberService(final UserGroupMemberRepository userGroupMemberRepository) {
        _userGroupMemberRepository = userGroupMemberRepository;
    }

    /**
     * Saves and then deletes within one transaction, so either both lists take effect or neither
     * does. A member that appears in both lists ends up deleted.
     */
    @Transactional
    public void updateMembers(final List<UserGroupMember> membersToSave, final List<UserGroupMember> membersToDelete) {
        _userGroupMemberRepository.saveAll(membersToSave);
        _userGroupMemberRepository.deleteAll(membersToDelete);
    }
}
