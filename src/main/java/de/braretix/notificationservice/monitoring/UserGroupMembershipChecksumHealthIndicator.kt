/*
 * Reports whether this service's user group membership checksum matches the one fetched from the
 * people service, and compares them only on the primary cluster position. doHealthCheck runs in a
 * fixed order: skip when not primary, replay a cached result, fetch both checksums, treat an empty
 * people checksum as unreachable, then compare. The fields carry state between calls: when people
 * last answered, the last own checksum and when its mismatch began, and the status and detail that
 * setStatus stores for replay.
 */
package de.braretix.notificationservice.monitoring

import de.braretix.notificationservice.business.InternalPeopleService
import de.braretix.notificationservice.business.UserGroupMemberService
import de.braretix.notificationservice.model.ClusterPosition
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.health.contributor.AbstractHealthIndicator
import org.springframework.boot.health.contributor.Health
import org.springframework.boot.health.contributor.Status
import org.springframework.stereotype.Component
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.temporal.TemporalAmount

@Component
class UserGroupMembershipChecksumHealthIndicator(
    private val internalPeopleService: InternalPeopleService,
    private val userGroupMemberService: UserGroupMemberService,
    private val clock: Clock,
    @Value("\${service.cluster-position}")
    private val clusterPosition: ClusterPosition,
) : AbstractHealthIndicator("User Group Membership Checksum Synchronized Health Check failed") {

    /**
     * Starts at construction time, so for the first four hours after startup an empty people
     * checksum is reported UP rather than DOWN.
     */
    private var lastResponseFromPeople: Instant = clock.instant()
    private var lastChecksum: String? = null
    private var lastChecksumDate: Instant? = null
    /**
     * EPOCH lies before any clock instant, so the first call never takes the cached branch.
     */
    private var cacheCheckUntil: Instant = Instant.EPOCH // allow first run
    private var lastStatus: Status = Status.UNKNOWN
    private var lastDetailKey: String = "Not yet run"
    private var lastDetailValue: String = "User Group Membership Checksum Synchronized Health Check has not been run yet"

    companion object {
        val TIMELIMIT_FOR_UNREACHABLE_PEOPLE: Duration = Duration.ofHours(4)
    }

    override fun doHealthCheck(builder: Health.Builder) {
        if (clusterPosition != ClusterPosition.PRIMARY) {
            setStatus(
                builder,
                Status.UP,
                "Skipped",
                "Skip User Group Membership Checksum Synchronized Health Check since not running on primary.",
                true
            )
            return
        }

        // Only the non-primary skip and the synchronized result push cacheCheckUntil into the
        // future; after any other result it stays in the past and the full check runs again.
        if (clock.instant().isBefore(cacheCheckUntil)) {
            // Don't run health check too often
            setStatus(builder, lastStatus, lastDetailKey, lastDetailValue)
            return
        }

        val peopleChecksum: String = internalPeopleService.getUserGroupMembershipChecksum()

        val ownChecksum: String = userGroupMemberService.getUserGroupMembershipChecksum()

        // An empty people checksum next to a non-empty own one counts as people being unreachable;
        // if both are empty the code falls through and reports them synchronized.
        if (peopleChecksum.isEmpty() && ownChecksum.isNotEmpty()) {
            // Example: people last answered at 08:00; at 12:30 the limit reaches back to 08:30,
            // 08:00 is before it, so the result is DOWN.
            if (lastResponseFromPeople.isBefore(clock.instant().minus(TIMELIMIT_FOR_UNREACHABLE_PEOPLE))) {
                setStatus(
                    builder,
                    Status.DOWN,
                    "Failed",
                    "Failed to retrieve checksum from people for over ${TIMELIMIT_FOR_UNREACHABLE_PEOPLE.toHours()} hours straight." +
                            "Please check people health indicator and connection between this health check and people service."
                )
                return
            }

            setStatus(
                builder,
                Status.UP,
                "Skipped",
                "Failed to retrieve checksum from people. Maybe people service is down. " +
                        "Please check people health indicator."
            )
            return
        }

        lastResponseFromPeople = clock.instant()

        if (peopleChecksum == ownChecksum) {
            setStatus(
                builder,
                Status.UP,
                "Synchronized",
                "Checksum $ownChecksum matches the checksum in people",
                true
            )
            // Clearing the date makes the next mismatch start its five-minute window afresh.
            lastChecksumDate = null
        } else {
            val elapsed = Duration.ofMinutes(5)
            // Example: own checksum X mismatches at 10:00 and 10:06, so 10:06 reports DOWN; if
            // instead it changes to Y at 10:04, the window restarts there and 10:06 still reports
            // in progress.
            if (isChecksumUnchangedSince(ownChecksum, elapsed)) {
                setStatus(
                    builder,
                    Status.DOWN,
                    "Not Synchronized",
                    "Checksum $ownChecksum does not match the checksum in people $peopleChecksum and has been " +
                            "synchronized since 5 minutes"
                )
            } else {
                // Reuses lastStatus, so the health status stays what the previous call reported
                // and only the detail text changes.
                setStatus(
                    builder,
                    lastStatus,
                    "Synchronization in progress",
                    "Checksum $ownChecksum does not match the checksum in people $peopleChecksum but " +
                            "synchronization still in progress"
                )
            }
        }
        // Must run after isChecksumUnchangedSince, which compares against the previous value; the
        // early returns leave it untouched.
        lastChecksum = ownChecksum
    }

    /**
     * lastChecksumDate marks the first mismatch check that saw this checksum, so the result is true
     * only if the same checksum has mismatched for more than duration. Example: mismatch at 10:00,
     * checks at 10:03 and 10:06 with the same checksum: 10:03 gives false, 10:06 gives true.
     */
    private fun isChecksumUnchangedSince(checksum: String, duration: TemporalAmount): Boolean {
        val now = clock.instant()
        val isUnchangedSinceDuration = (lastChecksumDate != null && lastChecksum != null) &&
                checksum == lastChecksum && now.minus(duration).isAfter(lastChecksumDate)
        if (checksum != lastChecksum || lastChecksumDate == null) {
            lastChecksumDate = now
        }
        return isUnchangedSinceDuration
    }

    /**
     * Writes the detail and status to the builder and to the fields the cached branch replays;
     * with shouldCache the result is reused for one hour, e.g. a synchronized result at 12:00 is
     * replayed until 13:00 without calling either service.
     */
    private fun setStatus(
        builder: Health.Builder,
        status: Status,
        detailKey: String,
        detailValue: String,
        shouldCache: Boolean = false
    ) {
        builder.withDetail(detailKey, detailValue)
        lastDetailKey = detailKey
        lastDetailValue = detailValue
        builder.status(status)
        lastStatus = status
        if (shouldCache) {
            cacheCheckUntil = clock.instant().plus(Duration.ofHours(1))
        }
    }
}
