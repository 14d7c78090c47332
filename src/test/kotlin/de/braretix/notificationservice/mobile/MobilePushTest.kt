/*
 * End-to-end push tests: tokens are registered through the API or the import endpoint,
 * notifications arrive through Kafka or API calls, and the resulting pushes are read back from the
 * bodies recorded by Endpoint for the FCM and APNs paths. A random suffix in every token name lets
 * `eventually(path, token)` pick out pushes meant for this test's devices. Encrypted titles are
 * checked by opening them with the device's X25519 private key through
 * MobilePushEncryptionTest.open.
 */
package de.braretix.notificationservice.mobile

import de.braretix.notificationservice.IntegrationTest
import de.braretix.notificationservice.kafka.KafkaConsumersTest.Companion.create
import de.braretix.notificationservice.mobile.util.MobilePushEncryptionTest.Companion.open
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import org.assertj.core.api.Assertions.assertThat
import org.bouncycastle.crypto.generators.X25519KeyPairGenerator
import org.bouncycastle.crypto.params.X25519KeyGenerationParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.MediaType
import org.springframework.kafka.core.KafkaTemplate
import org.springframework.test.web.servlet.get
import org.springframework.test.web.servlet.post
import org.springframework.test.web.servlet.put
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

class MobilePushTest : IntegrationTest() {
    @Autowired
    lateinit var kafka: KafkaTemplate<String, String>

    @Autowired
    lateinit var jsonMapper: JsonMapper

    private val suffix = UUID.randomUUID().toString()

    @Test
    fun `a new notification is pushed to its receivers' tokens, encrypted for a public key, content-free to silenced iOS`() {
        // X25519 key pair for the Android device. Its public key is sent base64-encoded at
        // registration.
        val keys = X25519KeyPairGenerator().apply { init(X25519KeyGenerationParameters(SecureRandom())) }.generateKeyPair()
        val publicKey = Base64.getEncoder().encodeToString((keys.public as X25519PublicKeyParameters).encoded)
        register(1, "android", "android-$suffix", "publicKey" to publicKey)
        register(2, "ios", "ios-$suffix", "silenceAlerts" to "true")
        // An earlier notification for profile 1, which adds to the unread count checked below.
        store(Instant.now(), 1)

        val silent = UUID.randomUUID()
        val id = UUID.randomUUID()
        // The same receiver gets a notification marked withoutPush first, then a regular one.
        kafka.send("just.notification.dispatch", silent.toString(), create(silent, """["PROFILE,1"]""", withoutPush = true))
        kafka.send("just.notification.dispatch", id.toString(), create(id, """["PROFILE,1","PROFILE,2"]"""))

        val android = eventually("/fcm/v1/pushnotifications", "android-$suffix")
        assertThat(android["notificationType"].stringValue()).isEqualTo("NEW_NOTIFICATIONS")
        // The visible title is a fixed German text. The real title "Hallo" only travels encrypted.
        assertThat(android["title"].stringValue()).isEqualTo("Neue Benachrichtigung")
        // 3 matches the notification stored above plus the two sent through Kafka.
        assertThat(android["unreadNotificationsCount"].intValue()).isEqualTo(3)
        val properties = android["customProperties"]
        assertThat(properties["notificationId"].stringValue()).isEqualTo(id.toString())
        // The encrypted title opens only with the device's private key and "PROFILE,1" as the HPKE
        // info.
        assertThat(open(keys, "PROFILE,1", properties["encryptionKey"].stringValue(), properties["encryptedTitle"].stringValue()))
            .isEqualTo("Hallo")
        // No recorded request mentions the withoutPush notification's id.
        assertThat(Endpoint.requests.map { it.second }).noneMatch { it.contains(silent.toString()) }

        val ios = eventually("/apns/v1/pushnotifications", "ios-$suffix")
        // Profile 2's iOS token has silenceAlerts set, so it gets a NOTIFICATIONS_UPDATE without a
        // title instead of the new notification.
        assertThat(ios["notificationType"].stringValue()).isEqualTo("NOTIFICATIONS_UPDATE")
        assertThat(ios.has("title") && !ios["title"].isNull).isFalse()
    }

    @Test
    fun `a change of the caller's states is followed by an update push once committed`() {
        register(1, "android", "android-$suffix")
        val id = store(Instant.now(), 1)
        // Archiving through the API changes the caller's state, which is followed by an update
        // push to the caller's token.
        mockMvc.put("/api/notification/archive/$id") { header("Authorization", bearer(1)) }

        assertThat(eventually("/fcm/v1/pushnotifications", "android-$suffix")["notificationType"].stringValue())
            .isEqualTo("NOTIFICATIONS_UPDATE")
    }

    @Test
    fun `the logout push goes to every token, and tokens are imported`() {
        // The import endpoint answers a GET with "ready".
        mockMvc.get("/internal/mobile-push-token-migration/import").andExpect { content { string("ready") } }
        mockMvc.post("/internal/mobile-push-token-migration/import") {
            contentType = MediaType.APPLICATION_JSON
            // Two tokens for profiles 5 and 6, one Android and one iOS, with their locales and
            // timestamps given as epoch 0.
            content = """[
                {"token":"android-$suffix","mobilePlatform":"ANDROID","mobilePlatformVersion":"14","publicKey":null,"userId":"PROFILE,5",
                 "tenantId":"$TENANT","locale":"en","iosSilenceAlerts":false,"createdAt":0,"updatedAt":0},
                {"token":"ios-$suffix","mobilePlatform":"IOS","mobilePlatformVersion":null,"publicKey":null,"userId":"PROFILE,6",
                 "tenantId":"$TENANT","locale":"de","iosSilenceAlerts":true,"createdAt":0,"updatedAt":0}]"""
        }.andExpect { status { isOk() } }
        assertThat(jdbc.queryForList("SELECT profile_id FROM mobile_push_token ORDER BY profile_id", Long::class.java)).containsExactly(5L, 6L)

        // The two imported tokens are the two pushes queued.
        mockMvc.post("/internal/notification/mobilepush/send/logout").andExpect {
            content { string("Successfully queued 2 push notifications.") }
        }
        // The iOS token with locale "de" gets a German logout title. The Android push is told
        // apart by its notificationType.
        assertThat(eventually("/apns/v1/pushnotifications", "ios-$suffix")["title"].stringValue()).isEqualTo("Abgemeldet")
        assertThat(eventually("/fcm/v1/pushnotifications", "android-$suffix")["notificationType"].stringValue()).isEqualTo("LOGOUT_USER")
    }

    /**
     * Registers a device token for the profile, with at most one extra query parameter and German
     * as Accept-Language.
     */
    private fun register(profile: Long, platform: String, token: String, parameter: Pair<String, String>? = null) {
        mockMvc.post("/api/mobilepush/$platform") {
            parameter?.let { param(it.first, it.second) }
            header("Authorization", bearer(profile))
            header("Accept-Language", "de")
            contentType = MediaType.TEXT_PLAIN
            content = token
        }.andExpect { status { isOk() } }
    }

    /** The push to the device token that reached Juno's path. */
    private fun eventually(path: String, deviceToken: String): JsonNode {
        var push: JsonNode? = null
        // Repeats the block until an assertion no longer fails, so the push may arrive after the
        // call.
        eventually {
            // Each recorded body is a JSON array of pushes. All arrays are flattened, and the last
            // push for the device token is kept.
            push = Endpoint.bodies(path).flatMap { jsonMapper.readTree(it) }.lastOrNull { it["deviceToken"].stringValue() == deviceToken }
            assertThat(push).isNotNull()
        }
        // `push` is non-null once `eventually` has returned.
        return push!!
    }
}
