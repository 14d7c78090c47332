/*
 * Mobile copy of the open and archived counts, built field by field from NotificationsCount.
 */
package de.braretix.notificationservice.mobile.model

import de.braretix.notificationservice.model.NotificationsCount

data class MobileNotificationsCount(
    val open: Int,
    val archived: Int,
) {
    companion object {
        fun toMobileNotificationsCount(count: NotificationsCount) = MobileNotificationsCount(count.open, count.archived)
    }
}
