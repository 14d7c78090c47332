/*
 * Drives the notification REST API through MockMvc, with tokens from bearer. It covers listing by
 * status, date and locale; per-notification archive, mark and unmark; archive-all and reopen;
 * counts, update polling and configuration; and the token check on api routes against the open
 * internal route. State changes are checked by reading the delivery state back from the
 * repository.
 */
package de.braretix.notificationservice.controller

import de.braretix.notificationservice.IntegrationTest
import de.braretix.notificationservice.model.NotificationStatus
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import org.assertj.core.api.Assertions.assertThat
import org.hamcrest.Matchers.contains
import org.junit.jupiter.api.Test
import org.springframework.http.MediaType
import org.springframework.test.web.servlet.get
import org.springframework.test.web.servlet.post
import org.springframework.test.web.servlet.put

class NotificationApiTest : IntegrationTest() {
    /**
     * Truncated to seconds, so timestamps built from now match the JSON output and the date
     * parameter exactly.
     */
    private val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)

    @Test
    fun `lists the caller's notifications of a status before the date, newest first, in the locale`() {
        // Profile 1 gets two notifications before the date and one a minute after now, which the
        // date filter leaves out; profile 2 gets one.
        val older = store(now.minusSeconds(7200), 1, germanTitle = "Hallo")
        val newer = store(now.minusSeconds(3600), 1)
        store(now.minusSeconds(1800), 2)
        store(now.plusSeconds(60), 1)
        // Sent as a local date-time without offset, taken at UTC.
        val date = now.atOffset(ZoneOffset.UTC).toLocalDateTime()

        mockMvc.get("/api/notification?locale=de&date=$date") { header("Authorization", bearer(1)) }.andExpect {
            status { isOk() }
            jsonPath("$[*].id", contains(newer.toString(), older.toString()))
            // In locale de the older entry shows its German title, and the newer falls back to
            // "Title".
            jsonPath("$[*].title", contains("Title", "Hallo"))
            jsonPath("$[0].timestamp") { value(now.minusSeconds(3600).toString()) }
        }
        // With maxElements=1 only the newest entry before the date remains.
        mockMvc.get("/api/notification?date=$date&maxElements=1") { header("Authorization", bearer(1)) }.andExpect {
            jsonPath("$[*].id", contains(newer.toString()))
        }
        // Nothing is archived yet, so the ARCHIVED list is empty.
        mockMvc.get("/api/notification?status=ARCHIVED") { header("Authorization", bearer(1)) }.andExpect {
            jsonPath("$.length()") { value(0) }
        }
    }

    @Test
    fun `archive, mark and unmark change the caller's state and answer 404 for an id the caller holds none of`() {
        val id = store(now, 1)
        // Profile 2 holds no state for this id, so all three calls answer 404.
        mockMvc.put("/api/notification/archive/$id") { header("Authorization", bearer(2)) }.andExpect { status { isNotFound() } }
        mockMvc.put("/api/notification/$id/mark") { header("Authorization", bearer(2)) }.andExpect { status { isNotFound() } }
        mockMvc.put("/api/notification/$id/unmark") { header("Authorization", bearer(2)) }.andExpect { status { isNotFound() } }

        mockMvc.put("/api/notification/archive/$id") { header("Authorization", bearer(1)) }.andExpect { status { isOk() } }
        assertThat(status(id, 1)!!.status).isEqualTo(NotificationStatus.ARCHIVED)
        mockMvc.put("/api/notification/$id/mark") { header("Authorization", bearer(1)) }.andExpect { status { isOk() } }
        // Marking an archived notification also reopens it.
        assertThat(status(id, 1)!!).extracting({ it.status }, { it.marked }).containsExactly(NotificationStatus.OPEN, true)
        mockMvc.put("/api/notification/$id/unmark") { header("Authorization", bearer(1)) }.andExpect { status { isOk() } }
        assertThat(status(id, 1)!!.marked).isFalse()
    }

    @Test
    fun `archiving all leaves the marked ones open, and open reopens archived ones`() {
        val plain = store(now, 1)
        val marked = store(now, 1)
        mockMvc.put("/api/notification/$marked/mark") { header("Authorization", bearer(1)) }

        // Archive-all returns the ids it archived; the marked one is not among them and stays
        // OPEN.
        mockMvc.put("/api/notification/archive") { header("Authorization", bearer(1)) }.andExpect {
            jsonPath("$[*]", contains(plain.toString()))
        }
        assertThat(status(marked, 1)!!.status).isEqualTo(NotificationStatus.OPEN)

        // open takes a JSON array of ids and sets each back to OPEN.
        mockMvc.put("/api/notification/open") {
            header("Authorization", bearer(1))
            contentType = MediaType.APPLICATION_JSON
            content = """["$plain"]"""
        }.andExpect { status { isOk() } }
        assertThat(status(plain, 1)!!.status).isEqualTo(NotificationStatus.OPEN)
    }

    @Test
    fun `count, updated and configuration`() {
        store(now, 1)
        // One open and one archived notification for profile 1, matching the strict count below.
        mockMvc.put("/api/notification/archive/${store(now, 1)}") { header("Authorization", bearer(1)) }

        mockMvc.get("/api/notification/count") { header("Authorization", bearer(1)) }.andExpect {
            content { json("""{"open":1,"archived":1}""", strict = true) }
        }
        // Without since, updatesAvailable is false even though notifications exist.
        mockMvc.get("/api/notification/updated") { header("Authorization", bearer(1)) }.andExpect {
            jsonPath("$.updatesAvailable") { value(false) }
            jsonPath("$.defaultPollInterval") { value(300000) }
        }
        // With since a minute before now, the notifications stored at now count as updates.
        mockMvc.get("/api/notification/updated?since=${now.minusSeconds(60)}") { header("Authorization", bearer(1)) }.andExpect {
            jsonPath("$.updatesAvailable") { value(true) }
        }
        mockMvc.get("/api/configuration/") { header("Authorization", bearer(1)) }.andExpect {
            content { json("""{"maxRandomRefreshWaitInMs":20000}""", strict = true) }
        }
    }

    @Test
    fun `api routes need a valid token, internal ones none`() {
        // Both a missing header and an unparsable token get 403, not 401.
        mockMvc.get("/api/notification/count").andExpect { status { isForbidden() } }
        mockMvc.get("/api/notification/count") { header("Authorization", "Bearer not-a-token") }.andExpect { status { isForbidden() } }
        store(now, 1, 2)
        store(now, 1)

        // The internal route needs no token and returns open counts per receiver. Profile 3, which
        // has none, is left out of the map.
        mockMvc.post("/internal/notification/open") {
            contentType = MediaType.APPLICATION_JSON
            content = """["PROFILE,1","PROFILE,2","PROFILE,3"]"""
        }.andExpect { content { json("""{"PROFILE,1":2,"PROFILE,2":1}""", strict = true) } }
    }
}
