package de.braretix.notificationservice.model

import com.fasterxml.jackson.annotation.JsonCreator
import java.util.UUID

/**
 * The id of a tenant; its canonical form is the UUID's standard text.
 */
data class TenantId(val value: UUID) {
    fun toCanonicalId(): String = value.toString()

    companion object {
        @JvmStatic
        @JsonCreator
        fun fromCanonicalId(canonicalId: String): TenantId = TenantId(UUID.fromString(canonicalId))
    }
}
