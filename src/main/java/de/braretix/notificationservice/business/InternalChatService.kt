package de.braretix.notificationservice.business

import de.braretix.notificationservice.persistence.model.ProfileId
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service
import org.springframework.web.reactive.function.client.WebClient
import org.springframework.web.reactive.function.client.bodyToMono

@Service
class InternalChatService(
    @param:Qualifier("chatWebClient")
    private val webClient: WebClient,
) {
    /**
     * The unread chat messages per profile, as the chat service counts them for iOS badges.
     * Blocks until the answer arrives; a failed call is logged and counts as no counts.
     */
    fun getIosUnreadChatMessageCounts(profileIds: Set<ProfileId>): Map<ProfileId, Long> =
        webClient
            .post()
            .uri("/unreadMessageCounts")
            .bodyValue(profileIds.map { it.toString() })
            .retrieve()
            .bodyToMono<Map<String, Long>>()
            .doOnError { LOG.error("Error while retrieving unread chat message counts", it) }
            .onErrorReturn(emptyMap())
            .block()
            ?.mapKeys { ProfileId.fromString(it.key) }
            ?: emptyMap()

    companion object {
        private val LOG = LoggerFactory.getLogger(InternalChatService::class.java)
    }
}
