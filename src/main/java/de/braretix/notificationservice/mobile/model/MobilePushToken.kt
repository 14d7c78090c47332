/*
 * Describes a push token a mobile device registered for a user, with platform details and
 * timestamps; Jackson writes both Instant fields as numbers.
 */
package de.braretix.notificationservice.mobile.model

import com.fasterxml.jackson.annotation.JsonFormat
import de.braretix.notificationservice.model.TenantId
import de.braretix.notificationservice.persistence.model.ProfileId
import java.time.Instant
import java.util.Locale

/**
 * Only tenantId is a var, so it can be reassigned after construction.
 */
data class MobilePushToken(
    val token: String,
    val mobilePlatform: MobilePlatform,
    val mobilePlatformVersion: String?,
    val publicKey: String?,
    val userId: ProfileId,
    var tenantId: TenantId?,
    val locale: Locale,
    val iosSilenceAlerts: Boolean,
    @get:JsonFormat(shape = JsonFormat.Shape.NUMBER)
    val createdAt: Instant,
    @get:JsonFormat(shape = JsonFormat.Shape.NUMBER)
    val updatedAt: Instant
) {
    /**
     * Holds only token, platform and user, so tokens that differ only in other fields share one
     * Id.
     */
    data class Id(
        val token: String,
        val mobilePlatform: MobilePlatform,
        val userId: ProfileId
    )

}
