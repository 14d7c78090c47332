/*
 * Consumes user group membership records in batches, each keyed as group id, '@', profile id, with
 * a boolean text value. Records become entities stamped with the record timestamp. Unparsable ones
 * are logged and dropped, and duplicates within a batch collapse to one per group and profile
 * pair. The rest are split into members and non-members for a single updateMembers call.
 */
package de.braretix.notificationservice.kafka

import de.braretix.notificationservice.business.UserGroupMemberService
import de.braretix.notificationservice.persistence.model.DbUserGroupMember
import de.braretix.notificationservice.persistence.model.DbUserGroupMemberId
import de.braretix.notificationservice.persistence.model.ProfileId
import de.braretix.notificationservice.persistence.model.UserGroupId
import java.time.Instant
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.stereotype.Component

@Component
class UserGroupMemberKafkaConsumer(
    private val userGroupMemberService: UserGroupMemberService
) {

    @KafkaListener(
        id = USER_GROUP_MEMBER_CONSUMER,
        containerFactory = "userGroupMemberListenerContainerFactory",
        topics = ["just.people.userGroupMembers"]
    )
    fun listen(records: ConsumerRecords<String, String>) {
        val parsed = records.mapNotNull(this::parse)

        // When a batch holds several records for the same pair, the one seen last in iteration
        // order replaces the earlier ones.
        val byId = parsed.associateBy(ParsedRecord::id)

        val (members, nonMembers) = byId.values.partition(ParsedRecord::isMember)

        userGroupMemberService.updateMembers(
            members.map(ParsedRecord::userGroupMember),
            nonMembers.map(ParsedRecord::userGroupMember),
        )
    }

    private data class ParsedRecord(
        val userGroupMember: DbUserGroupMember,
        val isMember: Boolean,
    ) {
        val id get() = DbUserGroupMemberId(userGroupMember.groupId, userGroupMember.profileId)
    }

    private fun parse(record: ConsumerRecord<String, String>): ParsedRecord? {
        try {
            // Splits at the first '@': key "g7@42" gives group "g7" and profile "42", and a key
            // without '@' is skipped with a warning.
            val indexOfAt = record.key().indexOf('@')
            if (indexOfAt != -1) {
                val groupId = UserGroupId(record.key().substring(0, indexOfAt))
                val profileId = ProfileId(record.key().substring(indexOfAt + 1))
                // Only text equal to "true", ignoring case, counts as membership, so a null value
                // or "yes" gives false.
                val isMember = record.value()?.toBoolean() ?: false
                val timestamp = Instant.ofEpochMilli(record.timestamp())

                return ParsedRecord(userGroupMemberOf(groupId, profileId, timestamp), isMember)
            } else {
                LOG.warn("Skip record with key '{}'. Might be legacy key format.", record.key())
            }
        } catch (e: IllegalArgumentException) {
            LOG.error(
                "Failed to update user group membership - record was '${record.key()} -> ${record.value()}'. Skipping...",
                e
            )
        }
        return null
    }

    private fun userGroupMemberOf(groupId: UserGroupId, profileId: ProfileId, timestamp: Instant): DbUserGroupMember =
        DbUserGroupMember(profileId.id, groupId.id).also {
            it.createdAt = timestamp
            it.updatedAt = timestamp
        }


    companion object {
        /**
         * This is the listener container id; the consumer group id comes from the container
         * factory.
         */
        const val USER_GROUP_MEMBER_CONSUMER = "just.notification.userGroupMemberConsumer"
        private val LOG: Logger = LoggerFactory.getLogger(UserGroupMemberKafkaConsumer::class.java)
    }
}
