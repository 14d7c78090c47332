/*
 * Tests the mobile REST API through MockMvc: the change sync and its token, notification listing
 * by status and time, reading one notification, and push-token registration. Requests authenticate
 * as a profile through `bearer(n)`. Change-sync results are checked in response order. Token rows
 * are read back from the database as "token/platform/key" strings.
 */
package de.braretix.notificationservice.mobile

import de.braretix.notificationservice.IntegrationTest
import de.braretix.notificationservice.business.NotificationService
import de.braretix.notificationservice.mobile.model.MobileSyncToken
import de.braretix.notificationservice.model.TenantId
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import de.braretix.notificationservice.mobile.model.ValidationException
import org.assertj.core.api.Assertions.assertThat
import org.assertj.core.api.Assertions.assertThatThrownBy
import org.hamcrest.Matchers.contains
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.MediaType
import org.springframework.test.web.servlet.delete
import org.springframework.test.web.servlet.get
import org.springframework.test.web.servlet.post
import org.springframework.test.web.servlet.put
import tools.jackson.databind.json.JsonMapper

class MobileApiTest : IntegrationTest() {
    @Autowired
    lateinit var notificationService: NotificationService

    @Autowired
    lateinit var jsonMapper: JsonMapper

    /**
     * Truncated to whole seconds, so the createDate expected at the listing check has no
     * sub-second part and the `before` bounds fall exactly on stored times.
     */
    private val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)

    @Test
    fun `a full sync without token, then only what changed since the returned token`() {
        val kept = store(now.minusSeconds(60), 1, targetId = "kept")
        val deleted = store(now, 1, targetId = "gone")
        // A full sync without a token lists the newer notification first, then the older one, then
        // a count change with no notificationId. Both states are open, so the open count is 2.
        val full = mockMvc.get("/api/mobile/changes") { header("Authorization", bearer(1)) }.andExpect {
            status { isOk() }
            jsonPath("$.changes[*].type", contains("UPDATE_NOTIFICATION", "UPDATE_NOTIFICATION", "UPDATE_NOTIFICATIONS_COUNT"))
            jsonPath("$.changes[*].notificationId", contains(deleted.toString(), kept.toString(), null))
            jsonPath("$.changes[2].notificationsCount.open") { value(2) }
        }.andReturn().response.contentAsString
        // The response's syncToken is the starting point of the next, incremental sync.
        val token = jsonMapper.readTree(full)["syncToken"].stringValue()
        // Keeps the following changes at least a few milliseconds after the time held in the
        // token.
        Thread.sleep(5)

        mockMvc.put("/api/notification/archive/$kept") { header("Authorization", bearer(1)) }
        // Removes every notification of target "gone", which is `deleted`.
        notificationService.deleteForTarget("gone")

        // Only the two changes since the token appear: `kept` now ARCHIVED, `deleted` as a
        // deletion, and a count with one archived.
        mockMvc.get("/api/mobile/changes?token=$token") { header("Authorization", bearer(1)) }.andExpect {
            jsonPath("$.changes[*].type", contains("UPDATE_NOTIFICATION", "DELETE_NOTIFICATION", "UPDATE_NOTIFICATIONS_COUNT"))
            jsonPath("$.changes[0].notification.status") { value("ARCHIVED") }
            jsonPath("$.changes[1].notificationId") { value(deleted.toString()) }
            jsonPath("$.changes[2].notificationsCount.archived") { value(1) }
        }
    }

    @Test
    fun `a sync token that is too old, of another tenant or unreadable is refused`() {
        // A token 31 days old, and one of a random other tenant.
        val old = MobileSyncToken(Instant.now().minusSeconds(31L * 24 * 3600), TenantId(TENANT)).toTokenString()
        val otherTenant = MobileSyncToken(Instant.now(), TenantId(UUID.randomUUID())).toTokenString()

        // The old token yields 410 Gone.
        mockMvc.get("/api/mobile/changes?token=$old") { header("Authorization", bearer(1)) }.andExpect { status { isGone() } }
        // The other tenant's token raises a ValidationException that MockMvc rethrows instead of
        // mapping to a status.
        assertThatThrownBy { mockMvc.get("/api/mobile/changes?token=$otherTenant") { header("Authorization", bearer(1)) } }
            .hasRootCauseInstanceOf(ValidationException::class.java)
        // Text that cannot be parsed as a token yields 400.
        mockMvc.get("/api/mobile/changes?token=no-token") { header("Authorization", bearer(1)) }.andExpect { status { isBadRequest() } }
    }

    @Test
    fun `notifications by status and before, and one by id`() {
        val older = store(now.minusSeconds(60), 1)
        val newer = store(now, 1)
        // Both notifications lie before now+1 s. With limit 1 only the newest is returned.
        mockMvc.get("/api/mobile/notifications?status=OPEN&before=${now.plusSeconds(1)}&limit=1") {
            header("Authorization", bearer(1))
        }.andExpect { jsonPath("$[*].id", contains(newer.toString())) }
        // `before` is strict: `newer`, stored exactly at now, is left out.
        mockMvc.get("/api/mobile/notifications?status=OPEN&before=$now") { header("Authorization", bearer(1)) }.andExpect {
            jsonPath("$[*].id", contains(older.toString()))
            jsonPath("$[0].createDate") { value(now.minusSeconds(60).toEpochMilli()) }
        }
        mockMvc.get("/api/mobile/notifications/$older") { header("Authorization", bearer(1)) }.andExpect {
            jsonPath("$.title") { value("Title") }
        }
        // Profile 2 is no receiver of `older`, so the lookup by id yields 404.
        mockMvc.get("/api/mobile/notifications/$older") { header("Authorization", bearer(2)) }.andExpect { status { isNotFound() } }
    }

    @Test
    fun `push tokens are registered, unregistered one by one and all at once`() {
        // The body is a JSON-quoted string, and the response shows the token without quotes. The
        // publicKey parameter is stored as given.
        mockMvc.post("/api/mobilepush/android?publicKey=a2V5&mobilePlatformVersion=14") {
            header("Authorization", bearer(1))
            contentType = MediaType.TEXT_PLAIN
            content = "\"android-token\""
        }.andExpect {
            jsonPath("$.token") { value("android-token") }
            jsonPath("$.userId") { value("PROFILE,1") }
            jsonPath("$.tenantId") { value(TENANT.toString()) }
        }
        // The silenceAlerts parameter is stored as iosSilenceAlerts. No public key is passed, so
        // the row shows "null".
        mockMvc.post("/api/mobilepush/ios?silenceAlerts=true") {
            header("Authorization", bearer(1))
            contentType = MediaType.TEXT_PLAIN
            content = "ios-token"
        }.andExpect { jsonPath("$.iosSilenceAlerts") { value(true) } }
        assertThat(tokens()).containsExactlyInAnyOrder("android-token/ANDROID/a2V5", "ios-token/IOS/null")

        // Removes a single token by platform and token value.
        mockMvc.delete("/api/mobilepush/android/android-token") { header("Authorization", bearer(1)) }
        assertThat(tokens()).containsExactly("ios-token/IOS/null")
        // Removes all of the caller's remaining tokens.
        mockMvc.delete("/api/mobilepush") { header("Authorization", bearer(1)) }
        assertThat(tokens()).isEmpty()

        // A blank body is refused with "Token is blank", and nothing is stored.
        assertThatThrownBy {
            mockMvc.post("/api/mobilepush/android") {
                header("Authorization", bearer(1))
                contentType = MediaType.TEXT_PLAIN
                content = " "
            }
        }.hasRootCauseMessage("Token is blank")
        assertThat(tokens()).isEmpty()
    }

    /**
     * Null public keys are shown as the text 'null' so that every row is one string.
     */
    private fun tokens() =
        jdbc.queryForList("SELECT token || '/' || mobile_platform || '/' || coalesce(public_key, 'null') FROM mobile_push_token", String::class.java)
}
