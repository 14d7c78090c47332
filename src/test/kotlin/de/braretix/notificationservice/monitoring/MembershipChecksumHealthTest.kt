/*
 * Tests UserGroupMembershipChecksumHealthIndicator, which compares the service's own membership
 * checksum with the one answered at /userGroupMembershipChecksum, set here through
 * Endpoint.answers. The first test reads the health endpoint. The second builds indicators by hand
 * with a MutableClock, so mismatch durations can be stepped in minutes.
 */
package de.braretix.notificationservice.monitoring

import de.braretix.notificationservice.IntegrationTest
import de.braretix.notificationservice.business.InternalPeopleService
import de.braretix.notificationservice.business.UserGroupMemberService
import de.braretix.notificationservice.model.ClusterPosition
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.util.UUID
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.health.contributor.Status
import org.springframework.test.web.servlet.get

class MembershipChecksumHealthTest : IntegrationTest() {
    @Autowired
    lateinit var internalPeopleService: InternalPeopleService

    @Autowired
    lateinit var userGroupMemberService: UserGroupMemberService

    @Test
    fun `on PRIMARY the own checksum is compared with the people service's`() {
        // One membership row, so the own checksum comes from real data.
        jdbc.update("INSERT INTO user_group_member VALUES (?, 1, now(), now())", UUID.randomUUID())
        val own = userGroupMemberService.getUserGroupMembershipChecksum()

        // people unreachable (404): not down before four hours
        checksumDetails("Skipped")
        // A checksum that differs yields "Synchronization in progress".
        Endpoint.answers["/userGroupMembershipChecksum"] = { 200 to "another" }
        checksumDetails("Synchronization in progress")
        // An equal checksum yields "Synchronized".
        Endpoint.answers["/userGroupMembershipChecksum"] = { 200 to own }
        checksumDetails("Synchronized")
    }

    @Test
    fun `a mismatch that lasts past five minutes is DOWN, a new one after a match is not yet, SECONDARY skips the check`() {
        Endpoint.answers["/userGroupMembershipChecksum"] = { 200 to "another" }
        val clock = MutableClock()
        val primary = UserGroupMembershipChecksumHealthIndicator(internalPeopleService, userGroupMemberService, clock, ClusterPosition.PRIMARY)
        // The first check that finds a mismatch reports UNKNOWN.
        assertThat(primary.health(true)!!.status).isEqualTo(Status.UNKNOWN)
        // Six polls, one minute apart. Only the last one, six minutes after the mismatch began, is
        // required to be DOWN.
        val polledEachMinute = (1..6).map { clock.now += Duration.ofMinutes(1); primary.health(true)!!.status }
        assertThat(polledEachMinute).endsWith(Status.DOWN)

        Endpoint.answers["/userGroupMembershipChecksum"] = { 200 to userGroupMemberService.getUserGroupMembershipChecksum() }
        // A match resets to UP.
        assertThat(primary.health(true)!!.status).isEqualTo(Status.UP)
        clock.now += Duration.ofMinutes(61)
        Endpoint.answers["/userGroupMembershipChecksum"] = { 200 to "changed in people" }
        // A new mismatch 61 minutes later still reports UP, since its duration counts from this
        // check.
        assertThat(primary.health(true)!!.status).isEqualTo(Status.UP)

        val secondary = UserGroupMembershipChecksumHealthIndicator(internalPeopleService, userGroupMemberService, clock, ClusterPosition.SECONDARY)
        // SECONDARY reports "Skipped".
        assertThat(secondary.health(true)!!.details).containsKey("Skipped")
        // Nine requests: 1 first check + 6 polls + 1 match + 1 new mismatch. The SECONDARY
        // indicator adds none.
        assertThat(Endpoint.bodies("/userGroupMembershipChecksum")).hasSize(9)
    }

    private fun checksumDetails(key: String) {
        mockMvc.get("/internal/monitoring/health").andExpect {
            jsonPath("$.components.userGroupMembershipChecksum.details.['$key']") { exists() }
        }
    }

    /**
     * Clock whose instant is set by the test. withZone returns the same clock.
     */
    private class MutableClock(var now: Instant = Instant.now()) : Clock() {
        override fun getZone() = ZoneOffset.UTC
        override fun withZone(zone: java.time.ZoneId) = this
        override fun instant() = now
    }
}
