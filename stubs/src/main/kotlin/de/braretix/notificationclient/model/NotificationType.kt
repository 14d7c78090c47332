// Stand-in for the maker's notification client library (not served by any registry), written from
// the service's calls.
package de.braretix.notificationclient.model

enum class NotificationType {
    INFO,
    ACTION,
}
