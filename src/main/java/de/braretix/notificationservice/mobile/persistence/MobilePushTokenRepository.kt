/*
 * Spring Data JPA repository for DbMobilePushToken rows, with queries derived from the method
 * names.
 */
package de.braretix.notificationservice.mobile.persistence

import de.braretix.notificationservice.mobile.persistence.model.DbMobilePushToken
import org.springframework.data.domain.Pageable
import org.springframework.data.domain.Slice
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

@Repository
interface MobilePushTokenRepository : JpaRepository<DbMobilePushToken, DbMobilePushToken.Id> {
    /**
     * Sends all profileIds in one SQL IN clause, so the count is limited by MAX_IN_CLAUSE_PARAMS.
     */
    fun findByProfileIdIn(profileIds: Iterable<Long>): List<DbMobilePushToken>
    fun deleteByProfileId(profileId: Long)
    /**
     * A Slice runs no count query.
     */
    fun findAllBy(pageable: Pageable): Slice<DbMobilePushToken>
}
