/*
 * Fetches a checksum of user group memberships as plain text through the peopleWebClient bean and
 * blocks until it arrives.
 */
package de.braretix.notificationservice.business

import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service
import org.springframework.web.reactive.function.client.WebClient
import org.springframework.web.reactive.function.client.bodyToMono

@Service
class InternalPeopleService(
    @param:Qualifier("peopleWebClient")
    private val webClient: WebClient,
) {
    /**
     * Blocks the caller, so it must not run on a non-blocking Reactor thread; errors are logged
     * and become an empty string, as does an empty body, so callers get no exception and an empty
     * result can mean either case.
     */
    fun getUserGroupMembershipChecksum(): String =
        webClient
            .get()
            .uri("/userGroupMembershipChecksum")
            .header("Accept", "text/plain")
            .retrieve()
            .bodyToMono<String>()
            .doOnError { LOG.error("Error while retrieving userGroupMembershipChecksum", it) }
            .onErrorReturn("")
            .block() ?: ""

    companion object {
        private val LOG = LoggerFactory.getLogger(InternalPeopleService::class.java)
    }
}
