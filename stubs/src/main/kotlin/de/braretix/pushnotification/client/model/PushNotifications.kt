// Stand-in for the maker's push notification client models (not served by any registry), written
// from the service's calls: what is sent to and answered by the Juno gateway.
package de.braretix.pushnotification.client.model

import java.util.UUID

data class ApnsPushNotification(
    val id: UUID,
    val deviceToken: String,
    val notificationType: String,
    val tenantId: String? = null,
    val title: String? = null,
    val body: String? = null,
    val unreadNotificationsCount: Int? = null,
    val contentAvailable: Boolean = false,
    val mutableContent: Boolean = false,
    val showAlert: Boolean = false,
    val sound: String? = null,
    val customProperties: Map<String, String> = emptyMap(),
)

data class FcmPushNotification(
    val id: UUID,
    val deviceToken: String,
    val notificationType: String,
    val tenantId: String? = null,
    val title: String? = null,
    val body: String? = null,
    val unreadNotificationsCount: Int? = null,
    val customProperties: Map<String, String> = emptyMap(),
)

enum class PushNotificationResult {
    SUCCESSFUL,
    ERROR,
    INVALID_TOKEN,
    SKIPPED,
}

/**
 * The result of each push of a request, and how many pushes the gateway takes per request.
 */
data class PushNotificationResults(
    val notificationResults: Map<out Any, PushNotificationResult>,
    val maxNotificationCountPerRequest: Int,
)
