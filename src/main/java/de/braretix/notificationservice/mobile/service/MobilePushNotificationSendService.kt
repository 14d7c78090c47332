/*
 * Queues mobile push notifications in a store and, on a fixed five-second rate, sends the due ones
 * to the Juno client in chunks. sendAll stores each notification with the current instant. process
 * takes the due entries, sends every chunk, then applies each chunk's outcome. Successful entries
 * and entries with invalid tokens are deleted, and the invalid tokens are also removed through the
 * token service. Errors are rescheduled with a growing delay until they fall outside a two-hour
 * window, while skipped entries are left as they are.
 */
package de.braretix.notificationservice.mobile.service

import com.google.common.annotations.VisibleForTesting
import de.braretix.notificationservice.mobile.model.MobilePushNotification
import de.braretix.notificationservice.mobile.model.MobilePushToken
import de.braretix.notificationservice.mobile.model.ScheduledMobilePushNotification
import de.braretix.notificationservice.mobile.util.toFailedPushNotificationResults
import de.braretix.notificationservice.mobile.util.toJunoPushNotification
import de.braretix.notificationservice.util.scheduleAtFixedRateAndSkipMissed
import de.braretix.pushnotification.client.model.PushNotificationResult
import de.braretix.pushnotification.client.model.PushNotificationResults
import org.slf4j.LoggerFactory
import org.springframework.scheduling.TaskScheduler
import java.time.Clock
import java.time.Duration
import java.time.Instant
import kotlin.math.pow
import kotlin.math.roundToLong

class MobilePushNotificationSendService(
    private val mobilePushTokenService: MobilePushTokenService,
    private val scheduledPushNotificationStore: ScheduledMobilePushNotificationStore,
    private val junoClient: JunoRestClientService,
    taskScheduler: TaskScheduler,
    private val clock: Clock
) {

    /**
     * Mutable chunk size: a run reads it once, and each applied result overwrites it, so the last
     * chunk's reported maximum sets the next run's size.
     */
    private var batchSize = 50

    init {
        // Registered at construction, so process can run before any sendAll call.
        taskScheduler.scheduleAtFixedRateAndSkipMissed(PROCESS_RATE, this::process)
    }

    fun sendAll(pushNotifications: List<MobilePushNotification>) {
        // One instant is passed to every entry built in this call.
        val now = clock.instant()
        scheduledPushNotificationStore.saveAll(pushNotifications.map { schedule(it, now) })
    }

    @VisibleForTesting
    internal fun process() {
        // map on a List is eager, so every chunk is sent before any result is applied.
        scheduledPushNotificationStore.findDue(clock.instant())
            .chunked(batchSize)
            .map { sendToJuno(it) }
            .forEach { applySendResult(it) }
    }

    private fun sendToJuno(scheduledPushNotifications: List<ScheduledMobilePushNotification>): SendResult {
        val junoPushNotifications = scheduledPushNotifications
            .map { it.mobilePushNotification }
            .map { it.toJunoPushNotification() }

        // Wall-clock time measured here is only used for the error log, not the injected clock.
        val startTimeMs = System.currentTimeMillis()
        val result = runCatching { junoClient.sendPushNotifications(junoPushNotifications) }
            .onFailure { logJunoClientErrors(it, scheduledPushNotifications, System.currentTimeMillis() - startTimeMs) }
        // On any exception, the whole chunk gets results from toFailedPushNotificationResults with
        // the current batchSize, so applySendResult still handles it.
        return result.getOrElse { scheduledPushNotifications.toFailedPushNotificationResults(batchSize) }
            .toSendResult(scheduledPushNotifications)
    }

    private fun logJunoClientErrors(
        error: Throwable,
        scheduledPushes: List<ScheduledMobilePushNotification>,
        durationMs: Long
    ) = LOG.error(
        "Error while sending ${scheduledPushes.size} push notifications to juno (after ${durationMs}ms)",
        error
    )

    private fun applySendResult(result: SendResult) {
        // Delete all successful
        scheduledPushNotificationStore.deleteAll(result.successfulScheduledPushes.toIds())
        // Delete all with invalid tokens
        scheduledPushNotificationStore.deleteAll(result.invalidScheduledPushes.toIds())
        // Each token is identified by the notification's device token, platform and user id.
        mobilePushTokenService.deletePushTokens(result.invalidScheduledPushes.map { it.toTokenId() })
        // Reschedule for retry
        val (retries, abandoned) = result.failedScheduledPushes.partition { it.shouldRetry() }
        // Abandoned failures are removed for good, with no further send.
        scheduledPushNotificationStore.deleteAll(abandoned.toIds())
        // Entries are saved back with a later scheduled time and a higher retry count, so findDue
        // returns them only after the delay.
        scheduledPushNotificationStore.saveAll(retries.map { it.reschedule(it.nextScheduledTime()) })

        batchSize = result.nextBatchSize
    }

    private data class SendResult(
        val successfulScheduledPushes: List<ScheduledMobilePushNotification>,
        val failedScheduledPushes: List<ScheduledMobilePushNotification>,
        val invalidScheduledPushes: List<ScheduledMobilePushNotification>,
        val skippedScheduledPushes: List<ScheduledMobilePushNotification>,
        val nextBatchSize: Int
    )

    companion object {
        private val PROCESS_RATE = Duration.ofSeconds(5L)
        private val SCHEDULED_PUSH_TTL = Duration.ofHours(2L)
        private const val EXPONENTIAL_DELAY_MS = 30000 // base retry delay, doubled with every retry

        private val LOG = LoggerFactory.getLogger(MobilePushNotificationSendService::class.java)

        private fun schedule(notification: MobilePushNotification, now: Instant): ScheduledMobilePushNotification =
            ScheduledMobilePushNotification(notification, now)

        private fun PushNotificationResults.toSendResult(scheduledPushNotifications: List<ScheduledMobilePushNotification>): SendResult {
            // Entries whose id has no result fall under a null key and, like skipped ones, are
            // left untouched.
            val resultMap = scheduledPushNotifications.groupBy { notificationResults[it.id] }
            val success = resultMap[PushNotificationResult.SUCCESSFUL].orEmpty()
            val error = resultMap[PushNotificationResult.ERROR].orEmpty()
            val invalidToken = resultMap[PushNotificationResult.INVALID_TOKEN].orEmpty()
            val skipped = resultMap[PushNotificationResult.SKIPPED].orEmpty()
            // The server's maxNotificationCountPerRequest becomes the next batch size.
            return SendResult(success, error, invalidToken, skipped, maxNotificationCountPerRequest)
        }

        private fun ScheduledMobilePushNotification.toTokenId(): MobilePushToken.Id =
            MobilePushToken.Id(
                this.mobilePushNotification.deviceToken,
                this.mobilePushNotification.mobilePlatform,
                this.mobilePushNotification.userId
            )

        private fun ScheduledMobilePushNotification.shouldRetry(): Boolean =
            Duration.between(entryTime, scheduledTime) <= SCHEDULED_PUSH_TTL

        private fun ScheduledMobilePushNotification.reschedule(scheduledTime: Instant) =
            copy(scheduledTime = scheduledTime, retryCount = retryCount + 1)

        private fun ScheduledMobilePushNotification.nextScheduledTime() =
            scheduledTime.plus(Duration.ofMillis((2.0.pow(retryCount) * EXPONENTIAL_DELAY_MS).roundToLong()))

        private fun List<ScheduledMobilePushNotification>.toIds() =
            map { it.id }
    }
}
