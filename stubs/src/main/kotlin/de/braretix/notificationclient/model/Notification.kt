// Stand-in for the maker's notification client library (not served by any registry), written from
// the service's calls: a notification as the dispatching services put it on Kafka.
package de.braretix.notificationclient.model

import com.fasterxml.jackson.annotation.JsonProperty
import java.time.Instant
import java.util.Locale
import java.util.UUID

/**
 * Receivers are `PROFILE,<n>` or `USER_GROUP,<uuid>` ids.
 */
data class Notification(
    val id: UUID,
    val tenantId: UUID,
    val appId: String,
    val type: NotificationType,
    val timestamp: Instant,
    val defaultTitle: String,
    val defaultText: String,
    val receivers: Set<String>,
    val excludedReceivers: Set<String> = emptySet(),
    val localizedTitle: Map<Locale, String> = emptyMap(),
    val localizedText: Map<Locale, String> = emptyMap(),
    val defaultSecondaryText: String? = null,
    val localizedSecondaryText: Map<Locale, String> = emptyMap(),
    val mailAuthorName: String? = null,
    val defaultMailContainerName: String? = null,
    val localizedMailContainerName: Map<Locale, String> = emptyMap(),
    val defaultMailReplacementText: String? = null,
    val localizedMailReplacementText: Map<Locale, String> = emptyMap(),
    val targetId: String? = null,
    val payload: String? = null,
    @param:JsonProperty("withoutPush")
    val isWithoutPush: Boolean? = null,
)
