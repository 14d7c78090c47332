package de.braretix.notificationservice.model

import com.fasterxml.jackson.annotation.JsonFormat

import de.braretix.notificationservice.persistence.model.ProfileId

import java.time.Instant
import java.util.Locale

/**
 * Represents a mobile push token of a user.
 * @property token Token which can be used to deliver push messages to the device.
 * @property platform Platform to which the token belongs. Currently iOS and Android are supported.
 * @property userId Id of user.
 * @property locale Locale of the user.
 * @property iosSilenceAlerts Whether alerts are silenced on iOS.
 */
data class MobilePushToken(
    val token: String,
    val platform: MobilePlatform,
    val userId: ProfileId,
    val locale: Locale,
    val iosSilenceAlerts: Boolean,
    @get:JsonFormat(shape = JsonFormat.Shape.NUMBER)
    val createdAt: Instant,
    @get:JsonFormat(shape = JsonFormat.Shape.NUMBER)
    val updatedAt: Instant
) {
    /**
     * Key for a token: the same token string on another platform is a separate key. User, locale,
     * silence flag and timestamps are not part of its equality.
     */
    data class Id(val token: String, val platform: MobilePlatform)
}
