/*
 * Picks between a full sync (All) and changes since an instant (Changed).
 */
package de.braretix.notificationservice.mobile.model

import java.time.Instant

sealed interface ChangeQuery {
    data class Changed(val since: Instant) : ChangeQuery

    data object All : ChangeQuery
}
