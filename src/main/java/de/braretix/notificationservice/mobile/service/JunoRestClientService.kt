/*
 * Posts a list of push payloads as one JSON array to the gateway's pushnotifications path and
 * blocks for the answer. It then acts on the status: 401 and any other non-2xx status become
 * exceptions, and a 2xx body is read into results keyed by scheduled push id, plus the gateway's
 * per-request limit. One Kotlin-aware JsonMapper writes the request and reads both error and
 * success bodies.
 */
package de.braretix.notificationservice.mobile.service

import de.braretix.notificationservice.business.CommonConfigProperties
import de.braretix.notificationservice.exception.JunoUnauthorizedException
import de.braretix.notificationservice.mobile.model.ScheduledMobilePushNotification
import de.braretix.notificationservice.mobile.util.toJunoLoginException
import de.braretix.pushnotification.client.model.PushNotificationResult
import de.braretix.pushnotification.client.model.PushNotificationResults
import de.braretix.pushnotification.client.model.error.ErrorResponse
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpHeaderValues
import java.util.UUID
import reactor.core.publisher.Mono
import reactor.netty.ByteBufFlux
import reactor.netty.http.client.HttpClient
import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.KotlinModule
import tools.jackson.module.kotlin.readValue

/**
 * Sends batches of APNs or FCM notifications to one Juno gateway, as the installation named in
 * [CommonConfigProperties].
 */
class JunoRestClientService(
    private val baseUrl: String,
    private val httpClient: HttpClient,
    private val commonConfigProperties: CommonConfigProperties,
) {
    /**
     * Juno's 401 becomes [JunoUnauthorizedException], any other error answer its
     * [ErrorResponse]'s login exception. The results are keyed by the scheduled pushes' ids.
     */
    fun sendPushNotifications(pushNotifications: List<Any>): PushNotificationResults {
        // block() waits on the calling thread. The !! holds for a completed call, because
        // defaultIfEmpty turns an empty body into "" and the Mono then ends with a pair rather
        // than empty.
        val (status, body) = httpClient
            .headers {
                it.set(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.APPLICATION_JSON)
                // A null installationId is sent as an empty header value, not left out.
                it.set(INSTALLATION_HEADER, commonConfigProperties.installationId.orEmpty())
            }
            .post()
            .uri("$baseUrl/pushnotifications")
            .send(ByteBufFlux.fromString(Mono.just(JSON.writeValueAsString(pushNotifications))))
            .responseSingle { response, content -> content.asString().defaultIfEmpty("").map { response.status().code() to it } }
            .block()!!
        if (status == 401) throw JunoUnauthorizedException()
        // Any other status, such as 403 or 500, must carry an ErrorResponse body; an empty or
        // non-JSON body makes readValue throw instead.
        if (status !in 200..299) throw JSON.readValue<ErrorResponse>(body).toJunoLoginException()
        val results = JSON.readValue<JunoResults>(body)
        return PushNotificationResults(
            results.notificationResults.mapKeys { ScheduledMobilePushNotification.Id(it.key) },
            results.maxNotificationCountPerRequest,
        )
    }

    /**
     * Mirrors the success body; sendPushNotifications wraps its UUID keys into
     * ScheduledMobilePushNotification.Id.
     */
    private data class JunoResults(
        val notificationResults: Map<UUID, PushNotificationResult>,
        val maxNotificationCountPerRequest: Int,
    )

    companion object {
        private const val INSTALLATION_HEADER = "X-Installation-Id"
        private val JSON = JsonMapper.builder().addModule(KotlinModule.Builder().build()).build()
    }
}
