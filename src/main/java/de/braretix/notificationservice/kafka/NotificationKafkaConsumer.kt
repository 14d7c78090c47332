/*
 * Consumes batches of notification records from Kafka, stores each notification with one delivery
 * status per resolved receiver, then sends mobile and browser pushes. listen drops records that
 * failed deserialization and hands each remaining one to process, logging and swallowing runtime
 * failures so one bad record does not stop the rest of the batch. process skips ids that are
 * already stored, resolves receiver strings to profile ids, and runs the save inside a transaction
 * that is rolled back whenever saveNotification returns false. Push failures are logged and never
 * rethrown.
 */
package de.braretix.notificationservice.kafka

import com.google.common.annotations.VisibleForTesting
import de.braretix.notificationclient.model.Notification
import de.braretix.notificationservice.business.BrowserPushService
import de.braretix.notificationservice.business.MobilePushNotificationService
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
import javax.annotation.Nonnull
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.slf4j.LoggerFactory
import org.springframework.dao.DataIntegrityViolationException
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.stereotype.Component
import org.springframework.transaction.support.TransactionTemplate

@Component
class NotificationKafkaConsumer(
    private val mobilePushNotificationService: MobilePushNotificationService,
    private val notificationRepository: NotificationRepository,
    private val userGroupMemberRepository: UserGroupMemberRepository,
    private val deliveryStatusRepository: DeliveryStatusRepository,
    private val browserPushService: de.braretix.notificationservice.business.BrowserPushService,
    private val transactionTemplate: TransactionTemplate
) {
    companion object {
        private val LOG = LoggerFactory.getLogger(NotificationKafkaConsumer::class.java)
    }

    @KafkaListener(
            id = "notificationConsumer",
            containerFactory = "notificationListenerContainerFactory",
            topics = ["just.notification.dispatch"]
    )
    /**
     * The value is asserted non-null, so a null value throws a NullPointerException, which is
     * caught and logged like any other processing failure.
     */
    fun listen(records: ConsumerRecords<String, Notification>) {
        for (record in records.filterAndLogDeserializationErrors()) {
            try {
                val key = record.key()
                val notification = record.value()!!
                process(key, notification)
            } catch (e: RuntimeException) {
                LOG.error(
                    "Failed to process Notification record with {} = {}",
                    record.key(),
                    record.value(),
                )
            }
        }
    }

    /**
     * Public so tests can call it directly without a Kafka container; the key is used only for
     * logging.
     */
    @VisibleForTesting
    fun process(key: String, notification: Notification) {
        // The elapsed time is logged only on the two paths that get past the save; the early
        // returns log no timing.
        val start = System.currentTimeMillis()
        LOG.debug("Process notification with key {}: {}", key, notification)

        // A record whose id is already stored is skipped here, before any group lookups or a
        // transaction are started.
        if (notificationRepository.existsById(notification.id)) {
            LOG.warn("Notification with id: {} already exists. Notification will be skipped.", notification.id)
            return
        }

        // For example, receivers that resolve to profiles a and b with b excluded leave only a. An
        // empty result ends processing without storing anything.
        val resolvedReceivers = resolveReceivers(notification)
        if (resolvedReceivers.isEmpty()) {
            LOG.debug("Skip notification {} as there are no receivers, e.g. an empty user group is the sole receiver", notification.id)
            return
        }

        // Pushes are sent only after the notification and its delivery statuses are stored. A
        // failed save ends processing without any push, and rolls back the notification with its statuses.
        val notificationSaved = transactionTemplate.execute { status ->
            saveNotification(notification, resolvedReceivers).also { if (!it) status.setRollbackOnly() }
        } == true
        // execute can return null, so comparing with true treats a null result the same as false.
        if (!notificationSaved) {
            return
        }

        // The flag is a nullable Boolean, so null means pushes are sent. The notification and its
        // statuses are stored either way.
        if (notification.isWithoutPush == true) {
            LOG.debug("Skip sending push for notification {}", notification.id)
            LOG.info("Processing notification with key {} took {} ms", key, System.currentTimeMillis() - start)
            return
        }

        // Each push method catches its own runtime exceptions, so the browser push still runs
        // after a failed mobile push.
        sendMobilePush(notification, resolvedReceivers)
        sendBrowserPush(resolvedReceivers)

        LOG.info("Processing notification with key {} took {} ms", key, System.currentTimeMillis() - start)
    }

    /**
     * Validation and integrity errors are turned into false instead of being thrown. The caller
     * then marks the transaction rollback-only, and the exception never reaches listen.
     */
    private fun saveNotification(notification: Notification, resolvedReceivers: Set<ProfileId>): Boolean {
        val dbNotification = DbNotification(
            notification.id,
            notification.tenantId,
            notification.appId,
            notification.defaultTitle,
            notification.defaultText,
            notification.type,
            notification.timestamp,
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
        // saveAndFlush writes immediately, so constraint errors are raised inside this try rather
        // than at commit.
        val savedNotification = try {
            notificationRepository.saveAndFlush(dbNotification)!!
        } catch (e: jakarta.validation.ValidationException) {
            LOG.warn("Failed to save Notification with id: ${notification.id}. Notification will be skipped. Root cause is: {}", e.message)
            return false
        } catch (e: DataIntegrityViolationException) {
            LOG.warn("Failed to save Notification with id: ${notification.id}. Notification will be skipped. Root cause is: {}", e.message)
            return false
        }
        // If delivery statuses fail, false rolls back the notification row and stops the push step.
        try {
            saveDeliveryStatus(savedNotification, resolvedReceivers)
            return true
        } catch (e: RuntimeException) {
            LOG.error("Failed to save DeliveryStatus for notification ${notification.id}", e)
            return false
        }
    }

    @Nonnull
    private fun resolveReceivers(notification: Notification): Set<ProfileId> {
        // Both sets are expanded before subtracting. A profile excluded directly is therefore
        // removed even when it was reached only through a user group.
        val receivers = notification.receivers.resolveToProfileIds()
        val excludedReceivers = notification.excludedReceivers.resolveToProfileIds()
        return receivers - excludedReceivers
    }

    /**
     * Only strings starting with "PROFILE," or "USER_GROUP," are used; any other string is dropped
     * without a log. Each group string triggers one member query. toSet collapses equal ids that
     * were reached both directly and through a group.
     */
    private fun Set<String>.resolveToProfileIds(): Set<ProfileId> {
        val directReceivers = filter { it.startsWith("PROFILE,") }.map { ProfileId(it) }
        val groupReceivers = filter { it.startsWith("USER_GROUP,") }
            .map { UserGroupId(it).id }
            .flatMap { userGroupMemberRepository.findAllByGroupId(it) }
            .map { ProfileId(it.profileId) }
        return (directReceivers + groupReceivers).toSet()
    }

    /**
     * Statuses are written in chunks of 1000. For example, 2500 receivers give three
     * saveAllAndFlush calls of 1000, 1000 and 500. All chunks share the caller's transaction, so a
     * failure in a later chunk also undoes the earlier chunks and the notification row.
     */
    private fun saveDeliveryStatus(dbNotification: DbNotification, resolvedReceivers: Set<ProfileId>) {
        for (receivers in resolvedReceivers
                .map { DbDeliveryStatus(dbNotification.id, it.toString(), NotificationStatus.OPEN) }
                .chunked(1000)) {
            deliveryStatusRepository.saveAllAndFlush(receivers)
        }
    }

    /**
     * Gets the full notification and the receiver set. The browser push gets only the receivers.
     */
    private fun sendMobilePush(
            notification: Notification,
            receivers: Set<ProfileId>,
    ) {
        try {
            mobilePushNotificationService.sendPushNotifications(notification, receivers)
        } catch (e: RuntimeException) {
            // failure on sending push notifications shouldn't destroy everything, the notifications are already saved
            LOG.error("Failed to send mobile push notifications.", e)
        }
    }

    private fun sendBrowserPush(receivers: Set<ProfileId>) {
        try {
            browserPushService.pushNotificationsUpdated(receivers)
        } catch (e: RuntimeException) {
            // failure on sending push notification shouldn't destroy everything, the notifications are already saved
            LOG.error("Failed to dispatch browser push notificationUpdated to kafka.", e)
        }
    }
}
