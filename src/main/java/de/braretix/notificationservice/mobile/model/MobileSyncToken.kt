package de.braretix.notificationservice.mobile.model

import de.braretix.notificationservice.model.TenantId
import java.time.Instant
import java.util.Base64

/**
 * Handed to a mobile client with each change list; the next sync asks for the changes since
 * [createdAt]. Its text form is the URL-safe Base64 of "epochMillis,tenantId".
 */
data class MobileSyncToken(
    val createdAt: Instant,
    val tenantId: TenantId,
) {
    fun toTokenString(): String =
        Base64.getUrlEncoder().withoutPadding()
            .encodeToString("${createdAt.toEpochMilli()},${tenantId.toCanonicalId()}".toByteArray())

    companion object {
        fun fromTokenString(token: String): MobileSyncToken =
            try {
                val (createdAt, tenantId) = String(Base64.getUrlDecoder().decode(token)).split(',', limit = 2)
                MobileSyncToken(Instant.ofEpochMilli(createdAt.toLong()), TenantId.fromCanonicalId(tenantId))
            } catch (e: RuntimeException) {
                throw InvalidSyncTokenException(e)
            }

        /**
         * Without a token everything is synced, with one only what changed since it was issued.
         */
        fun MobileSyncToken?.toChangeQuery(): ChangeQuery =
            if (this == null) ChangeQuery.All else ChangeQuery.Changed(createdAt)
    }
}
