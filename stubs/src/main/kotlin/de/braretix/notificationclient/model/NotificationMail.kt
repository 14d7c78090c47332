// Stand-in for the maker's notification client library (not served by any registry), written from
// the service's calls: the mails posted to the juco service.
package de.braretix.notificationclient.model

import java.time.Instant
import java.util.Locale

data class NotificationMail(
    val receiverId: String,
    val items: List<NotificationMailItem>,
    /** open notifications of the receiver beyond the items */
    val additionalMailCount: Int,
)

data class NotificationMailItem(
    val appId: String,
    val defaultTitle: String,
    val defaultText: String,
    val timestamp: Instant,
    val localizedTitle: Map<Locale, String>,
    val localizedText: Map<Locale, String>,
    val defaultSecondaryText: String?,
    val localizedSecondaryText: Map<Locale, String>,
)
