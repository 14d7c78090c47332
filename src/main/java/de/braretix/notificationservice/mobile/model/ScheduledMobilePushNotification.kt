/*
 * Pairs a push notification with its scheduling times and a retry count.
 */
package de.braretix.notificationservice.mobile.model

import java.time.Instant
import java.util.UUID

data class ScheduledMobilePushNotification(
    val mobilePushNotification: MobilePushNotification,
    val entryTime: Instant,
    val scheduledTime: Instant = entryTime,
    val retryCount: Int = 0,
) {
    /**
     * Not a constructor property, so equals, hashCode and toString ignore it.
     */
    val id = Id(mobilePushNotification.id)

    @JvmInline
    value class Id(val value: UUID)
}
