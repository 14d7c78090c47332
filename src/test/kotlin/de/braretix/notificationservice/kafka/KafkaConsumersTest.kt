/*
 * Integration tests for the Kafka consumers: dispatch instructions (create, archive-all,
 * delete-all), person records and user-group memberships. Some tests send through the
 * KafkaTemplate and poll with `eventually` until the listener has written its results. Others call
 * `listen` directly with hand-built ConsumerRecords, so the assertions can follow at once. The
 * helpers read rows back as "receiver/status" or "group/profile" strings in a fixed order, so
 * containsExactly also checks that order. `create` builds the JSON of a create instruction, and
 * MobilePushTest reuses it.
 */
package de.braretix.notificationservice.kafka

import de.braretix.notificationclient.model.ArchiveAllNotificationsInstruction
import de.braretix.notificationclient.model.DeleteAllNotificationsInstruction
import de.braretix.notificationclient.model.Instruction
import de.braretix.notificationservice.IntegrationTest
import de.braretix.notificationservice.business.NotificationService
import de.braretix.notificationservice.mobile.service.MobilePushNotificationService
import de.braretix.notificationservice.model.NotificationStatus
import de.braretix.notificationservice.persistence.DeliveryStatusRepository
import de.braretix.notificationservice.persistence.UserGroupMemberRepository
import de.braretix.notificationservice.persistence.model.DbDeliveryStatus
import java.time.Instant
import java.util.UUID
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.apache.kafka.common.TopicPartition
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.dao.DataIntegrityViolationException
import org.springframework.kafka.core.KafkaTemplate
import org.springframework.transaction.support.TransactionTemplate

class KafkaConsumersTest : IntegrationTest() {
    @Autowired
    lateinit var kafka: KafkaTemplate<String, String>

    @Autowired
    lateinit var instructionConsumer: InstructionKafkaConsumer

    @Autowired
    lateinit var userGroupMemberConsumer: UserGroupMemberKafkaConsumer

    @Autowired
    lateinit var mobilePush: MobilePushNotificationService

    @Autowired
    lateinit var userGroupMemberRepository: UserGroupMemberRepository

    @Autowired
    lateinit var notificationService: NotificationService

    @Autowired
    lateinit var transactionTemplate: TransactionTemplate

    /**
     * Random group id, used both in the inserted memberships and in the USER_GROUP receiver
     * strings of the instructions.
     */
    private val group = UUID.randomUUID()

    @Test
    fun `a create instruction stores the notification for its resolved receivers, past an unreadable record`() {
        // Profiles 2 and 3 join the group, so the group receiver adds 2 (already listed directly)
        // and 3 (excluded below).
        member(group, 2)
        member(group, 3)
        val id = UUID.randomUUID()
        // A record that cannot be read goes first on the same topic, so the valid record after it
        // is only stored if the consumer moves past the failure.
        kafka.send("just.notification.dispatch", "broken", "{ not an instruction")
        kafka.send(
            "just.notification.dispatch", id.toString(),
            create(id, """["PROFILE,1","PROFILE,2","USER_GROUP,$group"]""", excluded = """["PROFILE,3"]""")
        )

        // Traced: 1 and 2 are listed directly, the group adds 2 and 3, and 3 is excluded. Profile
        // 2 yields only one row, and every state starts OPEN.
        eventually { assertThat(receivers(id)).containsExactly("PROFILE,1/OPEN", "PROFILE,2/OPEN") }
        // The "de" entry of localizedTitle is stored in localized_title, apart from the default
        // title "Hello".
        assertThat(jdbc.queryForObject("SELECT title FROM localized_title WHERE notification_id = ?", String::class.java, id))
            .isEqualTo("Hallo")
    }

    @Test
    fun `a known id, and a notification left without receivers, are skipped`() {
        val known = store(Instant.now(), 5)
        // A create for an id that already exists names PROFILE,6, yet the stored receivers stay
        // unchanged, so the second instruction is skipped.
        instructionConsumer.listen(records(instruction(create(known, """["PROFILE,6"]"""))))
        assertThat(receivers(known)).containsExactly("PROFILE,5/OPEN")

        val nobody = UUID.randomUUID()
        member(group, 7)
        // The group holds only profile 7, and 7 is excluded, so no receiver remains and no
        // notification row is written.
        instructionConsumer.listen(
            records(instruction(create(nobody, """["USER_GROUP,$group"]""", excluded = """["PROFILE,7"]""")))
        )
        assertThat(notificationRepository.existsById(nobody)).isFalse()
    }

    @Test
    fun `a notification whose delivery states cannot be saved is rolled back with them`() {
        val id = UUID.randomUUID()
        // Delegates every call to the real repository except saveAllAndFlush, which throws as a
        // batch failure would.
        val failing = object : DeliveryStatusRepository by deliveryStatusRepository {
            override fun <S : DbDeliveryStatus> saveAllAndFlush(entities: Iterable<S>): List<S> =
                throw DataIntegrityViolationException("a later batch")
        }
        // Consumer built by hand so that it uses the failing repository. The arguments must follow
        // the constructor's order.
        InstructionKafkaConsumer(mobilePush, notificationRepository, userGroupMemberRepository, failing, notificationService, transactionTemplate)
            .listen(records(instruction(create(id, """["PROFILE,1"]"""))))
        // The notification row is missing too, so its insert and the failed delivery-state save
        // were undone together.
        assertThat(notificationRepository.existsById(id)).isFalse()
    }

    @Test
    fun `archive-all archives the receiver's open, unmarked states of the target, delete-all removes the target`() {
        val open = store(Instant.now(), 1, 2, targetId = "target")
        val marked = store(Instant.now(), 1, targetId = "target")
        val other = store(Instant.now(), 1, targetId = "other")
        // Marks PROFILE,1's state of `marked`, which excludes it from archive-all below.
        deliveryStatusRepository.mark("PROFILE,1", marked, Instant.now())

        // Archive-all touches only PROFILE,1's unmarked states of "target". PROFILE,2, the marked
        // state and the notification of "other" stay OPEN.
        instructionConsumer.listen(records(ArchiveAllNotificationsInstruction("target", "PROFILE,1")))
        assertThat(receivers(open)).containsExactly("PROFILE,1/ARCHIVED", "PROFILE,2/OPEN")
        assertThat(receivers(marked)).containsExactly("PROFILE,1/OPEN")
        assertThat(receivers(other)).containsExactly("PROFILE,1/OPEN")

        // Delete-all removes both notifications of "target", whatever their states, and leaves
        // "other".
        instructionConsumer.listen(records(DeleteAllNotificationsInstruction("target")))
        assertThat(notificationRepository.findAllById(listOf(open, marked, other)).map { it.id }).containsExactly(other)
        // Only the single state of `other` remains in delivery_status.
        assertThat(jdbc.queryForObject("SELECT count(*) FROM delivery_status", Int::class.java)).isEqualTo(1)
        // Each removed (notification, receiver) pair is recorded for sync: two for `open` and one
        // for `marked`.
        assertThat(jdbc.queryForList("SELECT notification_id || '/' || receiver_id FROM deleted_delivery_status_for_sync", String::class.java))
            .containsExactlyInAnyOrder("$open/PROFILE,1", "$open/PROFILE,2", "$marked/PROFILE,1")
    }

    @Test
    fun `a deleted profile loses its delivery states, an inactive one its push tokens`() {
        val id = store(Instant.now(), 11, 12)
        token(12)
        token(13)
        // Person 11 is deleted, 12 stays active and 13 is inactive. Only 11 has a delivery state
        // and only 13 has a push token, so each flag is shown apart.
        kafka.send("just.persons", "11", """{"id":11,"active":true,"blocked":false,"deleted":true}""")
        kafka.send("just.persons", "12", """{"id":12,"active":true,"blocked":false,"deleted":false}""")
        kafka.send("just.persons", "13", """{"id":13,"active":false,"blocked":false,"deleted":false}""")

        eventually {
            assertThat(receivers(id)).containsExactly("PROFILE,12/OPEN")
            assertThat(jdbc.queryForList("SELECT profile_id FROM mobile_push_token", Long::class.java)).containsExactly(12L)
        }
    }

    @Test
    fun `memberships come from the people topic, the last record of a key in a batch wins, other keys are skipped`() {
        // Key format is "USER_GROUP,<group>@PROFILE,<id>", and the value "true" adds the
        // membership.
        kafka.send("just.people.userGroupMembers", "USER_GROUP,$group@PROFILE,21", "true")
        eventually { assertThat(members()).containsExactly("$group/21") }

        // Batch traced: 22 is added, and 21 appears as true then false, so the last record removes
        // it. "$group@22" and "legacy-key" do not fit the key format and change nothing.
        userGroupMemberConsumer.listen(
            ConsumerRecords(
                mapOf(
                    TopicPartition("just.people.userGroupMembers", 0) to listOf(
                        member("USER_GROUP,$group@PROFILE,22", "true"),
                        member("USER_GROUP,$group@PROFILE,21", "true"),
                        member("USER_GROUP,$group@PROFILE,21", "false"),
                        member("$group@22", "true"),
                        member("legacy-key", "true"),
                    )
                ),
                emptyMap(),
            )
        )
        assertThat(members()).containsExactly("$group/22")
    }

    /**
     * Raw membership record on partition 0 at offset 0. Key and value are plain strings, as the
     * consumer receives them.
     */
    private fun member(key: String, value: String) = ConsumerRecord("just.people.userGroupMembers", 0, 0L, key, value)

    /**
     * Inserts by column position: group, profile and two timestamps.
     */
    private fun member(group: UUID, profile: Long) =
        jdbc.update("INSERT INTO user_group_member VALUES (?, ?, now(), now())", group, profile)

    private fun members() =
        jdbc.queryForList("SELECT group_id || '/' || profile_id FROM user_group_member ORDER BY profile_id", String::class.java)

    /**
     * Inserts a push token by column position. The token text is derived from the profile, and the
     * tenant is the test's TENANT.
     */
    private fun token(profile: Long) = jdbc.update(
        "INSERT INTO mobile_push_token VALUES ('token-$profile', 'ANDROID', ?, null, null, ?, 'de', false, now(), now())",
        profile, TENANT,
    )

    /**
     * States as "PROFILE,n/STATUS", ordered by receiver_id as text.
     */
    private fun receivers(id: UUID) = jdbc.queryForList(
        "SELECT receiver_id || '/' || status FROM delivery_status WHERE notification_id = ? ORDER BY receiver_id", String::class.java, id
    )

    /**
     * Parses the JSON with the client library's deserializer, with an empty topic. The `!!` makes
     * the test fail if it yields null.
     */
    private fun instruction(json: String): Instruction = de.braretix.notificationclient.InstructionDeserializer().deserialize("", json.toByteArray())!!

    /**
     * Wraps one instruction in a single-partition batch under the key "key", with an empty second
     * map.
     */
    private fun records(instruction: Instruction) = ConsumerRecords(
        mapOf(TopicPartition("just.notification.dispatch", 0) to listOf(ConsumerRecord("just.notification.dispatch", 0, 0L, "key", instruction))),
        emptyMap(),
    )

    companion object {
        // Receivers and excluded are raw JSON arrays pasted unquoted. The timestamp is the current
        // time. The default title is "Hello", and the "de" title is "Hallo".
        fun create(id: UUID, receivers: String, excluded: String = "[]", withoutPush: Boolean = false) = """
            {"type":"CREATE","notification":{"id":"$id","tenantId":"$TENANT","appId":"news","type":"INFO",
            "timestamp":"${Instant.now()}","defaultTitle":"Hello","defaultText":"Text","localizedTitle":{"de":"Hallo"},
            "receivers":$receivers,"excludedReceivers":$excluded,"withoutPush":$withoutPush}}
        """.trimIndent()
    }
}
