/*
 * Pairs a delivery state with the notification it belongs to.
 */
package de.braretix.notificationservice.persistence.model

data class DbDeliveryStatusWithNotification(
    val deliveryStatus: DbDeliveryStatus,
    val notification: DbNotification,
)
