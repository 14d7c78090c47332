/*
 * Consumes batches of instructions from a Kafka topic and handles each record by its concrete
 * type. Create instructions go through the full path: skip known ids, resolve receivers, store the
 * notification with its delivery statuses in one transaction, then optionally send mobile pushes.
 * Archive-all and delete-all instructions are passed straight to NotificationService. Failures are
 * caught per record, so one bad record does not stop the rest of the batch.
 */
package de.braretix.notificationservice.kafka

import de.braretix.notificationclient.model.ArchiveAllNotificationsInstruction
import de.braretix.notificationclient.model.CreateNotificationInstruction
import de.braretix.notificationclient.model.DeleteAllNotificationsInstruction
import de.braretix.notificationclient.model.Instruction
import de.braretix.notificationclient.model.Notification
import de.braretix.notificationservice.business.NotificationService
import de.braretix.notificationservice.mobile.service.MobilePushNotificationService
import de.braretix.notificationservice.model.NotificationStatus
import de.braretix.notificationservice.persistence.DeliveryStatusRepository
import de.braretix.notificationservice.persistence.NotificationRepository
import de.braretix.notificationservice.persistence.UserGroupMemberRepository
import de.braretix.notificationservice.persistence.model.DbDeliveryStatus
import de.braretix.notificationservice.persistence.model.DbNotification
import de.braretix.notificationservice.persistence.model.ProfileId
import de.braretix.notificationservice.persistence.model.UserGroupId
import de.braretix.notificationservice.util.filterAndLogDeserializationErrors
import jakarta.validation.ValidationException
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.slf4j.LoggerFactory
import org.springframework.dao.DataIntegrityViolationException
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.stereotype.Component
import org.springframework.transaction.support.TransactionTemplate

@Component
class InstructionKafkaConsumer(
    private val mobilePushNotificationService: MobilePushNotificationService,
    private val notificationRepository: NotificationRepository,
    private val userGroupMemberRepository: UserGroupMemberRepository,
    private val deliveryStatusRepository: DeliveryStatusRepository,
    private val notificationService: NotificationService,
    private val transactionTemplate: TransactionTemplate
) {
    companion object {
        private val LOG = LoggerFactory.getLogger(InstructionKafkaConsumer::class.java)
    }

    @KafkaListener(
        id = "instructionConsumer",
        topics = ["just.notification.dispatch"],
        containerFactory = "instructionListenerContainerFactory"
    )
    /**
     * Records that filterAndLogDeserializationErrors drops are never dispatched. Each remaining
     * record runs in its own try block.
     */
    fun listen(records: ConsumerRecords<String, Instruction>) {
        for (record: ConsumerRecord<String, Instruction> in records.filterAndLogDeserializationErrors()) {
            try {
                when (val instruction = record.value()) {
                    is CreateNotificationInstruction -> instruction.notification.let { createNotification(it) }
                    is ArchiveAllNotificationsInstruction -> notificationService.archiveAllNotificationsForTargetAndReceiver(
                        instruction.targetId,
                        ProfileId(instruction.receiver)
                    )

                    is DeleteAllNotificationsInstruction -> notificationService.deleteForTarget(instruction.targetId)
                }
            } catch (e: RuntimeException) {
                // Only the record key and value are logged, not the exception. The loop then moves
                // on to the next record.
                LOG.error("Failed to process Notification record with {} = {}", record.key(), record.value())
            }
        }
    }

    private fun createNotification(notification: Notification) {
        val start = System.currentTimeMillis()
        LOG.debug("Process notification: {}", notification)

        // A redelivered create instruction with a known id returns here, before any status row is
        // written or any push is sent.
        if (notificationRepository.existsById(notification.id)) {
            LOG.warn("Notification with id: {} already exists. Notification will be skipped.", notification.id)
            return
        }

        val resolvedReceivers = resolveReceivers(notification)
        // For example, if the only receiver is "USER_GROUP,g1" and g1 has no members, nothing is
        // stored or pushed.
        if (resolvedReceivers.isEmpty()) {
            LOG.debug(
                "Skip notification {} as there are no receivers, e.g. an empty user group is the sole receiver",
                notification.id
            )
            return
        }
        // One transaction: a failed save rolls back the notification together with its statuses.
        val notificationSaved = transactionTemplate.execute { status ->
            saveNotification(notification, resolvedReceivers).also { if (!it) status.setRollbackOnly() }
        } == true
        if (!notificationSaved) {
            return
        }

        // isWithoutPush is nullable. Only an explicit true skips the push; null and false both
        // send it.
        if (notification.isWithoutPush == true) {
            LOG.debug("Skip sending push for notification {}", notification.id)
        } else {
            // The push runs after the transaction has completed, so a push failure cannot undo the
            // stored notification or its statuses.
            sendMobilePush(notification, resolvedReceivers)
        }
        LOG.info(
            "Processing notification with key {} took {} ms",
            notification.id,
            System.currentTimeMillis() - start
        )
    }

    /**
     * Reports failure as false instead of throwing, so the caller can mark the transaction for
     * rollback. The optional fields are set after construction and before saving.
     */
    private fun saveNotification(notification: Notification, resolvedReceivers: Set<ProfileId>): Boolean {
        val dbNotification = DbNotification(
            notification.id,
            notification.tenantId,
            notification.appId,
            notification.defaultTitle,
            notification.defaultText,
            notification.type,
            notification.timestamp
        )
        dbNotification.localizedTitle = notification.localizedTitle
        dbNotification.localizedText = notification.localizedText
        dbNotification.defaultSecondaryText = notification.defaultSecondaryText
        dbNotification.localizedSecondaryText = notification.localizedSecondaryText
        dbNotification.mailAuthorName = notification.mailAuthorName
        dbNotification.defaultMailContainerName = notification.defaultMailContainerName
        dbNotification.localizedMailContainerName = notification.localizedMailContainerName
        dbNotification.defaultMailReplacementText = notification.defaultMailReplacementText
        dbNotification.localizedMailReplacementText = notification.localizedMailReplacementText
        dbNotification.targetId = notification.targetId
        dbNotification.payload = notification.payload

        val savedNotification = try {
            // saveAndFlush sends the insert at this point, so validation or constraint violations
            // (such as a concurrent insert of the same id) surface inside this try block rather
            // than at commit.
            notificationRepository.saveAndFlush(dbNotification)
        } catch (e: ValidationException) {
            LOG.warn(
                "Failed to save Notification with id: ${notification.id}. Notification will be skipped. Root cause is: {}",
                e.message
            )
            return false
        } catch (e: DataIntegrityViolationException) {
            LOG.warn(
                "Failed to save Notification with id: ${notification.id}. Notification will be skipped. Root cause is: {}",
                e.message
            )
            return false
        }

        try {
            // If the status rows fail, returning false makes the caller roll back the notification
            // saved above.
            saveDeliveryStatus(savedNotification, resolvedReceivers)
        } catch (e: RuntimeException) {
            LOG.error("Failed to save DeliveryStatus for notification ${notification.id}", e)
            return false

        }
        return true
    }

    private fun resolveReceivers(notification: Notification): Set<ProfileId> {
        val resolvedReceivers = notification.receivers.resolveToProfileIds()

        val resolvedExclusions = notification.excludedReceivers.resolveToProfileIds()

        // For example, receivers {"PROFILE,a", "USER_GROUP,g"} where g has members a and b, minus
        // exclusions {"PROFILE,b"}, give {a}. Exclusions are resolved the same way, so an excluded
        // group removes all of its members.
        return (resolvedReceivers - resolvedExclusions)
    }

    /**
     * Only strings prefixed with "PROFILE," or "USER_GROUP," are used, and any other entry is
     * ignored. A profile entry is wrapped whole in ProfileId. A group entry becomes a UserGroupId,
     * and its id is queried once per group. toSet merges a profile named both directly and through
     * a group, as far as ProfileId equality allows.
     */
    private fun Set<String>.resolveToProfileIds(): Set<ProfileId> {
        val resolvedReceivers = this
            .filter { it.startsWith("PROFILE,") }
            .map { ProfileId(it) }
        val resolvedUserGroups = this.filter { it.startsWith("USER_GROUP,") }
            .map { UserGroupId(it).id }
            .flatMap { userGroupMemberRepository.findAllByGroupId(it) }
            .map { ProfileId(it.profileId) }

        return (resolvedReceivers + resolvedUserGroups).toSet()
    }

    /**
     * Each receiver gets one OPEN status keyed by the notification id and the receiver's toString.
     * Rows are saved in chunks of 1000, so 2500 receivers take three saveAllAndFlush calls of
     * 1000, 1000 and 500 rows.
     */
    private fun saveDeliveryStatus(dbNotification: DbNotification, resolvedReceivers: Set<ProfileId>) {
        resolvedReceivers
            .map { receiverId -> DbDeliveryStatus(dbNotification.id, receiverId.toString(), NotificationStatus.OPEN) }
            .chunked(1000)
            .forEach { deliveryStatusRepository.saveAllAndFlush(it) }
    }

    private fun sendMobilePush(notification: Notification, resolvedReceivers: Set<ProfileId>) {
        // Push errors are logged and swallowed, so createNotification still logs its timing. The
        // stored notification and statuses stay in place.
        try {
            mobilePushNotificationService.sendNewNotificationPushNotifications(
                notification,
                resolvedReceivers
            )
        } catch (e: RuntimeException) {
            LOG.error("Failed to send mobile push notifications.", e)
        }
    }
}
