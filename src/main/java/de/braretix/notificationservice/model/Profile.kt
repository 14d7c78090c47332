package de.braretix.notificationservice.model

import de.braretix.notificationservice.persistence.model.ProfileId
import java.io.Serializable

/**
 * Entity for a profile.
 *
 * @property id ID of the profile
 * @property active activation status of the profile
 * @property blocked blocked status of the profile
 * @property deleted deletion status of the profile
 */
data class Profile(
    val id: ProfileId,
    val active: Boolean,
    val blocked: Boolean,
    val deleted: Boolean
) : Serializable {

    /**
     * Status of an account.
     */
    enum class Status {

        /**
         * Profile is active, but not blocked.
         */
        ACTIVE,

        /**
         * Profile ist not active, without any blocking.
         */
        INACTIVE,

        /**
         * Profile is active, but blocked.
         */
        BLOCKED,

        /**
         * Profile is not active and blocked.
         */
        INACTIVE_BLOCKED,

        /**
         * Profile was deleted.
         */
        DELETED
    }

    /**
     * Get status of an profile.
     * @return status of profile
     */
    fun getStatus(): Status {
        return when {
            // Deletion overrides both flags. For example, deleted with active=false and
            // blocked=true still gives DELETED.
            deleted -> Status.DELETED
            // Must precede the single-flag checks. Otherwise an inactive, blocked profile would
            // yield INACTIVE instead of INACTIVE_BLOCKED.
            !active && blocked -> Status.INACTIVE_BLOCKED
            !active -> Status.INACTIVE
            blocked -> Status.BLOCKED
            else -> Status.ACTIVE
        }
    }

}
