package de.braretix.notificationservice

import de.braretix.jwtfilter.generator.JwtGenerator
import java.security.KeyPairGenerator
import java.time.Duration
import java.util.Base64
import java.util.UUID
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
 * notification_test), an embedded Kafka broker and a JWT key pair of the test's own.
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

    @BeforeEach
    fun emptyTables() {
        jdbc.execute(
            "TRUNCATE notification, delivery_status, user_group_member, mobile_push_token, deleted_delivery_status_for_sync CASCADE"
        )
    }

    /** A bearer token for the profile, issued as the sign-in side issues them. */
    fun bearer(profile: Long, tenant: UUID = TENANT): String =
        "Bearer " + jwtGenerator.generate("PROFILE,$profile", mapOf("tenantId" to tenant.toString()), Duration.ofMinutes(5))

    companion object {
        val TENANT: UUID = UUID.fromString("7b1c3f3e-3c1a-4a47-9a77-4c1e0b5b2a10")
        private val KEYS = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

        @JvmStatic
        @DynamicPropertySource
        fun jwtKeys(registry: DynamicPropertyRegistry) {
            registry.add("just.common.jwt.privateKey") { Base64.getEncoder().encodeToString(KEYS.private.encoded) }
            registry.add("just.common.jwt.publicKey") { Base64.getEncoder().encodeToString(KEYS.public.encoded) }
        }
    }
}
