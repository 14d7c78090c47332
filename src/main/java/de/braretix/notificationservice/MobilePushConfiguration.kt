/*
 * Builds two parallel push-delivery pipelines, one for the APNs base URL and one for the FCM base
 * URL. Both share one Reactor Netty HttpClient with 60-second limits, a UTC clock and the
 * MobilePushTokenService. Each pipeline gets its own JunoRestClientService, its own
 * ScheduledMobilePushNotificationStore and its own single-thread TaskScheduler. Because two beans
 * share each of those types, Spring picks the right one for each send service by matching
 * parameter names such as junoApnsRestClient and apnsPushTaskScheduler to bean method names.
 */
package de.braretix.notificationservice

import de.braretix.notificationservice.business.CommonConfigProperties
import de.braretix.notificationservice.mobile.service.JunoRestClientService
import de.braretix.notificationservice.mobile.service.MobilePushNotificationSendService
import de.braretix.notificationservice.mobile.service.MobilePushTokenService
import de.braretix.notificationservice.mobile.service.ScheduledMobilePushNotificationStore
import io.netty.channel.ChannelOption
import io.netty.handler.timeout.ReadTimeoutHandler
import io.netty.handler.timeout.WriteTimeoutHandler
import java.time.Clock
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.scheduling.TaskScheduler
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler
import reactor.netty.Connection
import reactor.netty.http.client.HttpClient

@Configuration
class MobilePushConfiguration {
    @Bean
    fun clock(): Clock = Clock.systemUTC()


    @Bean
    fun junoHttpClient(): HttpClient {
        // The connect timeout is given in milliseconds and is written out separately, so it does
        // not change if TIMEOUT_SECONDS changes.
        val client = HttpClient.create()
            .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 60000)
            .responseTimeout(Duration.ofSeconds(TIMEOUT_SECONDS))
            .proxyWithSystemProperties()
        // The read and write handlers go on each new connection. They fail a connection that sees
        // no inbound or outbound traffic for 60 seconds, apart from the overall response timeout.
        return client.doOnConnected { connection: Connection ->
            connection
                .addHandlerLast(ReadTimeoutHandler(TIMEOUT_SECONDS, TimeUnit.SECONDS))
                .addHandlerLast(WriteTimeoutHandler(TIMEOUT_SECONDS, TimeUnit.SECONDS))
        }
    }

    /**
     * The base URL must come without a trailing slash. A base of "host/apns" becomes
     * "host/apns/v1".
     */
    @Bean
    fun junoApnsRestClient(
        @Value("\${just.juno.baseurl.apns}") junoBasePathApns: String,
        junoHttpClient: HttpClient,
        commonConfigProperties: CommonConfigProperties,
    ): JunoRestClientService =
        JunoRestClientService("$junoBasePathApns/v1", junoHttpClient, commonConfigProperties)

    @Bean
    fun junoFcmRestClient(
        @Value("\${just.juno.baseurl.fcm}") junoBasePathFcm: String,
        junoHttpClient: HttpClient,
        commonConfigProperties: CommonConfigProperties,
    ): JunoRestClientService =
        JunoRestClientService("$junoBasePathFcm/v1", junoHttpClient, commonConfigProperties)

    /**
     * The store is created inline, so scheduled APNs notifications are never visible to the FCM
     * service, and the reverse.
     */
    @Bean
    fun apnsPushSendService(
        mobilePushTokenService: MobilePushTokenService,
        junoApnsRestClient: JunoRestClientService,
        apnsPushTaskScheduler: TaskScheduler,
        clock: Clock,
    ): MobilePushNotificationSendService =
        MobilePushNotificationSendService(
            mobilePushTokenService,
            ScheduledMobilePushNotificationStore(),
            junoApnsRestClient,
            apnsPushTaskScheduler,
            clock
        )

    @Bean
    fun fcmPushSendService(
        mobilePushTokenService: MobilePushTokenService,
        junoFcmRestClient: JunoRestClientService,
        fcmPushTaskScheduler: TaskScheduler,
        clock: Clock,
    ): MobilePushNotificationSendService =
        MobilePushNotificationSendService(
            mobilePushTokenService,
            ScheduledMobilePushNotificationStore(),
            junoFcmRestClient,
            fcmPushTaskScheduler,
            clock
        )

    @Bean
    fun apnsPushTaskScheduler(): TaskScheduler =
        ThreadPoolTaskScheduler().apply {
            // A pool of one runs this channel's scheduled sends strictly one after another, on a
            // thread separate from the FCM scheduler's.
            poolSize = 1
        }

    @Bean
    fun fcmPushTaskScheduler(): TaskScheduler =
        ThreadPoolTaskScheduler().apply {
            poolSize = 1
        }

    companion object {
        /**
         * One value covers the response, read and write timeouts.
         */
        private const val TIMEOUT_SECONDS = 60L
    }
}
