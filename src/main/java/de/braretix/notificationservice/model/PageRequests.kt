package de.braretix.notificationservice.model

import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort

object PageRequests {
    /**
     * The first page of the given size, newest notification first.
     */
    fun recentNotifications(size: Int): PageRequest =
        PageRequest.of(0, size, Sort.by(Sort.Direction.DESC, "notification.timestamp"))
}
