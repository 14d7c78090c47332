/*
 * Drives MobilePushNotificationSendService by hand with a settable clock and a TaskScheduler mock
 * that returns mocks. Every send fails, so each attempt leaves a rescheduled entry in
 * ScheduledMobilePushNotificationStore. The test loop jumps the clock to that entry's time and
 * calls `process` again until nothing remains.
 */
package de.braretix.notificationservice.mobile.service

import de.braretix.notificationservice.IntegrationTest.Endpoint
import de.braretix.notificationservice.business.CommonConfigProperties
import de.braretix.notificationservice.mobile.model.MobilePlatform
import de.braretix.notificationservice.mobile.model.MobilePushNotification
import de.braretix.notificationservice.persistence.model.ProfileId
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.mockito.Answers
import org.mockito.Mockito.mock
import org.springframework.scheduling.TaskScheduler
import reactor.netty.http.client.HttpClient

/**
 * Juno refuses every request with its licence error (as its stand-in does): each send fails and
 * takes the retry path.
 */
class MobilePushNotificationSendServiceTest {
    /**
     * Fixed start, so elapsed seconds are exact whole numbers.
     */
    private val start = Instant.parse("2026-12-17T00:00:00Z")
    private val clock = object : Clock() {
        var now = start
        override fun getZone() = ZoneOffset.UTC
        override fun withZone(zone: ZoneId) = this
        override fun instant() = now
    }
    private val store = ScheduledMobilePushNotificationStore()
    private val service = MobilePushNotificationSendService(
        mock(MobilePushTokenService::class.java),
        store,
        JunoRestClientService("${Endpoint.url}/fcm/v1", HttpClient.create(), CommonConfigProperties()),
        mock(TaskScheduler::class.java, Answers.RETURNS_MOCKS),
        clock,
    )

    @Test
    fun `a refused push is retried with a delay doubling from 30 s and given up two hours after it was scheduled`() {
        service.sendAll(
            listOf(MobilePushNotification.NotificationsUpdate(
                deviceToken = "token", tenantId = null, mobilePlatform = MobilePlatform.ANDROID, userId = ProfileId(1),
            ))
        )
        val sendTimes = mutableListOf<Long>()
        while (true) {
            // Instant.MAX makes every pending entry due. The loop stops once none remains.
            val due = store.findDue(Instant.MAX).singleOrNull() ?: break
            clock.now = due.scheduledTime
            sendTimes += Duration.between(start, clock.now).seconds
            service.process()
        }
        // Gaps traced: 30, 60, 120, 240, 480, 960, 1920, 3840. Each doubles and adds to the last
        // time, giving 7650. That attempt lies past 7200 s (two hours after start), and no further
        // entry is stored.
        assertThat(sendTimes).containsExactly(0, 30, 90, 210, 450, 930, 1890, 3810, 7650)
    }
}
