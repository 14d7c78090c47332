/*
 * Base class that starts the application context shared by its subclasses. Before every test it
 * truncates the tables and clears the shared Endpoint. It offers helpers to sign tokens, store
 * notifications with OPEN states, read one state back and retry an assertion. Every outbound base
 * URL points at Endpoint, one local HTTP server that records requests and answers per path. The
 * JWT properties get a key pair generated once per JVM.
 */
package de.braretix.notificationservice

import com.sun.net.httpserver.HttpServer
import de.braretix.jwtfilter.generator.JwtGenerator
import de.braretix.notificationclient.model.NotificationType
import de.braretix.notificationservice.model.NotificationStatus
import de.braretix.notificationservice.persistence.DeliveryStatusRepository
import de.braretix.notificationservice.persistence.NotificationRepository
import de.braretix.notificationservice.persistence.model.DbDeliveryStatus
import de.braretix.notificationservice.persistence.model.DbDeliveryStatusId
import de.braretix.notificationservice.persistence.model.DbNotification
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.time.Duration
import java.time.Instant
import java.util.Locale
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.BeforeEach
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.kafka.test.context.EmbeddedKafka
import org.springframework.test.context.ActiveProfiles
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import org.springframework.test.web.servlet.MockMvc

/**
 * The whole application with the profile `test`: the machine's PostgreSQL (database
 * notification_test), an embedded Kafka broker, a JWT key pair of the test's own and one HTTP
 * endpoint of the test's own for people, chat, juco and Juno.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
@EmbeddedKafka(partitions = 1, topics = ["just.notification.dispatch", "just.persons", "just.people.userGroupMembers"])
abstract class IntegrationTest {
    @Autowired
    lateinit var mockMvc: MockMvc

    @Autowired
    lateinit var jdbc: JdbcTemplate

    @Autowired
    lateinit var jwtGenerator: JwtGenerator

    @Autowired
    lateinit var notificationRepository: NotificationRepository

    @Autowired
    lateinit var deliveryStatusRepository: DeliveryStatusRepository

    @BeforeEach
    fun emptyTablesAndEndpoint() {
        // Nothing rolls back after a test, so earlier rows would remain without this. CASCADE also
        // clears rows in tables referencing these.
        jdbc.execute(
            "TRUNCATE notification, delivery_status, user_group_member, mobile_push_token, deleted_delivery_status_for_sync CASCADE"
        )
        // Endpoint lives for the whole JVM, so requests and answers from an earlier test would
        // still be seen.
        Endpoint.requests.clear()
        Endpoint.answers.clear()
    }

    /** A bearer token for the profile, issued as the sign-in side issues them. */
    fun bearer(profile: Long, tenant: UUID = TENANT): String =
        "Bearer " + jwtGenerator.generate("PROFILE,$profile", mapOf("tenantId" to tenant.toString()), Duration.ofMinutes(5))

    /** A stored notification with an OPEN delivery state for each of the profiles. */
    fun store(timestamp: Instant, vararg profiles: Long, targetId: String? = null, germanTitle: String? = null): UUID {
        val notification = DbNotification(UUID.randomUUID(), TENANT, "app", "Title", "Text", NotificationType.INFO, timestamp)
        notification.targetId = targetId
        germanTitle?.let { notification.localizedTitle = mapOf(Locale.GERMAN to it) }
        notificationRepository.saveAndFlush(notification)
        // Receivers use the "PROFILE,<n>" form that bearer puts in the token subject, so stored
        // states match the signed-in caller. With no profiles, no state is stored.
        deliveryStatusRepository.saveAllAndFlush(profiles.map { DbDeliveryStatus(notification.id, "PROFILE,$it", NotificationStatus.OPEN) })
        return notification.id
    }

    fun status(id: UUID, profile: Long): DbDeliveryStatus? =
        deliveryStatusRepository.findById(DbDeliveryStatusId(id, "PROFILE,$profile")).orElse(null)

    /** Waits up to 20 s for the check to pass. */
    fun eventually(check: () -> Unit) {
        // Retries only on AssertionError, about every 200 ms, so up to roughly 100 tries. Past the
        // monotonic nanoTime deadline the last failure is rethrown with its own message; any other
        // exception fails at once.
        val end = System.nanoTime() + Duration.ofSeconds(20).toNanos()
        while (true) {
            try {
                return check()
            } catch (e: AssertionError) {
                if (System.nanoTime() > end) throw e
                Thread.sleep(200)
            }
        }
    }

    /**
     * Records every request (path and body). Answers what a test set for the path; Juno's paths
     * are refused with a licence error, as the Juno stand-in does, anything else gets 404.
     */
    object Endpoint {
        /**
         * Concurrent collections, because the server's thread writes while the test thread reads
         * and clears.
         */
        val requests = CopyOnWriteArrayList<Pair<String, String>>()
        /**
         * Answers are producers called per request, so a test can change a path's reply between
         * calls.
         */
        val answers = ConcurrentHashMap<String, () -> Pair<Int, String>>()
        /**
         * Port 0 takes a free port. The server starts when the object is first touched, for
         * example by url in the dynamic properties, and stays up for the whole JVM.
         */
        val server: HttpServer = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/") { exchange ->
                exchange.use {
                    val path = it.requestURI.path
                    requests += path to it.requestBody.readAllBytes().decodeToString()
                    // Example: an unset /apns/v1/pushnotifications gets 403 with LICENCE_REFUSAL,
                    // and an unset /other gets 404 with an empty body.
                    val (status, body) = answers[path]?.invoke()
                        ?: if (path.endsWith("/v1/pushnotifications")) 403 to LICENCE_REFUSAL else 404 to ""
                    // The content type is guessed from the first character, so a JSON answer must
                    // start with a brace or bracket.
                    it.responseHeaders.add("Content-Type", if (body.startsWith("{") || body.startsWith("[")) "application/json" else "text/plain")
                    val bytes = body.toByteArray()
                    // For HttpExchange, -1 means no body, while 0 would announce a chunked body of
                    // unknown length.
                    it.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                    if (bytes.isNotEmpty()) it.responseBody.write(bytes)
                }
            }
            start()
        }
        val url = "http://localhost:${server.address.port}"

        fun bodies(path: String) = requests.filter { it.first == path }.map { it.second }
    }

    companion object {
        val TENANT: UUID = UUID.fromString("7b1c3f3e-3c1a-4a47-9a77-4c1e0b5b2a10")
        const val LICENCE_REFUSAL = """{"code":"LICENSE_INVALID","message":"No valid licence"}"""
        /**
         * Created once per JVM and handed over as Base64 of each key's standard encoding.
         */
        private val KEYS = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

        @JvmStatic
        @DynamicPropertySource
        fun properties(registry: DynamicPropertyRegistry) {
            registry.add("just.common.jwt.privateKey") { Base64.getEncoder().encodeToString(KEYS.private.encoded) }
            registry.add("just.common.jwt.publicKey") { Base64.getEncoder().encodeToString(KEYS.public.encoded) }
            // The people, chat and juco clients share the one recording server and are told apart
            // by request path.
            for (name in listOf("just.people.internal.baseUrl", "just.chat.internal.baseUrl", "service.jucoServiceInternalRestApiBaseUrl")) {
                registry.add(name) { Endpoint.url }
            }
            // Push base URLs get /apns and /fcm prefixes, so the recorded paths show which channel
            // was called.
            registry.add("just.juno.baseurl.apns") { "${Endpoint.url}/apns" }
            registry.add("just.juno.baseurl.fcm") { "${Endpoint.url}/fcm" }
        }
    }
}
