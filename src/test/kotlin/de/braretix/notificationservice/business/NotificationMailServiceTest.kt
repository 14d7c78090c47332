/*
 * Runs the unread-notification mail job against the recording endpoint and checks several things:
 * one mail per receiver with triggered states, triggers turned off after success, and triggers
 * kept after a failed post. It also covers batching and the extra count, cron-driven scheduling,
 * and the 30-day clean-up of deletion records. Two tests build their own NotificationMailService
 * with a mocked scheduler to set the batch value and the cluster position.
 */
package de.braretix.notificationservice.business

import de.braretix.notificationservice.IntegrationTest
import de.braretix.notificationservice.RestTemplateConfiguration.JUCO_SERVICE_INTERNAL_REST_OPERATIONS
import de.braretix.notificationservice.mobile.service.DeletedDeliveryStatusForSyncCleanupService
import de.braretix.notificationservice.model.ClusterPosition
import de.braretix.notificationservice.persistence.DeliveryStatusRepository
import de.braretix.notificationservice.persistence.NotificationRepository
import java.time.Instant
import java.util.UUID
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.mockito.Mockito.mock
import org.mockito.Mockito.verifyNoInteractions
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.scheduling.TaskScheduler
import org.springframework.test.web.servlet.put
import org.springframework.web.client.RestOperations
import tools.jackson.databind.json.JsonMapper

class NotificationMailServiceTest : IntegrationTest() {
    @Autowired
    private lateinit var mailService: NotificationMailService

    @Autowired
    lateinit var notificationConfigProperties: NotificationConfigProperties

    @Autowired
    @Qualifier(JUCO_SERVICE_INTERNAL_REST_OPERATIONS)
    lateinit var jucoRestOperations: RestOperations

    @Autowired
    lateinit var cleanupService: DeletedDeliveryStatusForSyncCleanupService

    @Autowired
    lateinit var jsonMapper: JsonMapper

    /**
     * Timestamps are compared through storedTimestamp, as read back from the database, not against
     * this value.
     */
    private val now = Instant.now()

    @Test
    fun `each receiver with active triggers gets one mail, newest first, then the triggers are off`() {
        Endpoint.answers[MAIL] = { 200 to "" }
        // older goes to profiles 1 and 2, newer only to 1. So profile 1's mail lists two items,
        // newest first, and profile 2's lists one.
        val older = store(now.minusSeconds(60), 1, 2)
        val newer = store(now, 1)
        mailService.sendUnreadNotificationMails()

        // single() means both receivers arrive in one post. The list is sorted because the order
        // inside a post is not asserted.
        val mails = jsonMapper.readTree(Endpoint.bodies(MAIL).single()).sortedBy { it["receiverId"].stringValue() }
        assertThat(mails.map { it["receiverId"].stringValue() }).containsExactly("PROFILE,1", "PROFILE,2")
        assertThat(mails[0]["items"].toList().map { it["timestamp"].stringValue() }).containsExactly(newer.storedTimestamp(), older.storedTimestamp())
        assertThat(mails.map { it["additionalMailCount"].intValue() }).containsExactly(0, 0)

        // The second run finds no trigger left on, so no further post is recorded.
        mailService.sendUnreadNotificationMails()
        assertThat(Endpoint.bodies(MAIL)).hasSize(1)
    }

    @Test
    fun `the extra count, archived notifications, failed posts and batches`() {
        // Setup: profile 1 gets one archived and one open notification, profile 2 gets one whose
        // trigger is switched off by SQL plus a later one, and profile 3 gets one.
        val archived = store(now, 1)
        store(now, 1)
        store(now, 2)
        mockMvc.put("/api/notification/archive/$archived") { header("Authorization", bearer(1)) }
        jdbc.update("UPDATE delivery_status SET should_trigger_mail = false WHERE receiver_id = 'PROFILE,2'")
        store(now, 2)
        store(now, 3)

        Endpoint.answers[MAIL] = { 500 to "" }
        mailService.sendUnreadNotificationMails()
        // Three rows still trigger after the 500: profile 1's open one, profile 2's later one and
        // profile 3's. The archived one and the switched-off one are not among them.
        assertThat(jdbc.queryForObject("SELECT count(*) FROM delivery_status WHERE should_trigger_mail", Int::class.java)).isEqualTo(3)

        Endpoint.answers[MAIL] = { 200 to "" }
        Endpoint.requests.clear()
        // With 2 here, the three receivers go out in two posts of 2 and 1 mails, as asserted
        // below.
        NotificationMailService(mock(TaskScheduler::class.java), jucoRestOperations, notificationConfigProperties,
            notificationRepository, deliveryStatusRepository, 2, ClusterPosition.PRIMARY).sendUnreadNotificationMails()

        val mails = Endpoint.bodies(MAIL).map { jsonMapper.readTree(it) }
        assertThat(mails.map { it.size() }).containsExactly(2, 1)
        // Profile 1's archived notification is left out of its items. Profile 2 has two open
        // notifications but only one still triggered, and reports 1 as additionalMailCount.
        val byReceiver = mails.flatten().associateBy { it["receiverId"].stringValue() }
        assertThat(byReceiver["PROFILE,1"]!!["items"].size()).isEqualTo(1)
        assertThat(byReceiver["PROFILE,2"]!!["additionalMailCount"].intValue()).isEqualTo(1)
        // After a successful run, no delivery state triggers a mail any more.
        assertThat(jdbc.queryForObject("SELECT count(*) FROM delivery_status WHERE should_trigger_mail", Int::class.java)).isZero()
    }

    @Test
    fun `the job runs on the configured cron, an empty or invalid cron stops it, SECONDARY never schedules`() {
        Endpoint.answers[MAIL] = { 200 to "" }
        store(now, 1)
        try {
            // mailCron is changed at runtime and the job follows it, so the six-field every-second
            // cron posts within eventually's 20 s.
            notificationConfigProperties.mailCron = "* * * * * *"
            eventually { assertThat(Endpoint.bodies(MAIL)).isNotEmpty() }
            // An unparsable cron stops the job: profile 2's notification, stored in between, is
            // not mailed within 3 s.
            notificationConfigProperties.mailCron = "no cron"
            Thread.sleep(1500)
            store(now, 2)
            Thread.sleep(1500)
            assertThat(Endpoint.bodies(MAIL)).hasSize(1)
        } finally {
            // Reset in finally, so a failed assertion does not leave an every-second job running
            // for later tests sharing the context.
            notificationConfigProperties.mailCron = ""
        }

        val scheduler = mock(TaskScheduler::class.java)
        // A hand-built SECONDARY instance gets a mock scheduler. Neither initialization nor the
        // cron changes that follow touch it.
        NotificationMailService(scheduler, jucoRestOperations, notificationConfigProperties,
            notificationRepository, deliveryStatusRepository, 100, ClusterPosition.SECONDARY).afterPropertiesSet()
        notificationConfigProperties.mailCron = "* * * * * *"
        notificationConfigProperties.mailCron = ""
        verifyNoInteractions(scheduler)
    }

    @Test
    fun `the clean-up deletes the deletion records older than 30 days`() {
        val old = UUID.randomUUID()
        val recent = UUID.randomUUID()
        // Values by column position. The third one is created_at, the column the clean-up deletes
        // by, so the rows differ only by being 31 and 29 days old.
        jdbc.update("INSERT INTO deleted_delivery_status_for_sync VALUES (?, 'PROFILE,1', now() - interval '31 days', now())", old)
        jdbc.update("INSERT INTO deleted_delivery_status_for_sync VALUES (?, 'PROFILE,1', now() - interval '29 days', now())", recent)

        // The cut-off falls between 29 and 31 days, so only the older row is removed.
        cleanupService.cleanObsoleteEntries()

        assertThat(jdbc.queryForList("SELECT notification_id FROM deleted_delivery_status_for_sync", UUID::class.java)).containsExactly(recent)
    }

    /**
     * Reads the timestamp as stored, in the same text form the mail JSON carries.
     */
    private fun UUID.storedTimestamp() = notificationRepository.findById(this).get().timestamp.toString()

    companion object {
        // Path under the juco base URL, which the dynamic properties point at Endpoint.
        const val MAIL = "/notification/mail"
    }
}
