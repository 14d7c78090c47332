/*
 * Stores mobile push tokens as a JPA entity with a three-part key (token, platform, profile) and
 * converts between this entity and the domain model. The key is the nested Id class, which the
 * IdClass annotation ties to the entity. The companion object turns an entity into a domain token,
 * and turns a domain id into a key for lookups.
 */
package de.braretix.notificationservice.mobile.persistence.model

import de.braretix.notificationservice.mobile.model.MobilePlatform
import de.braretix.notificationservice.mobile.model.MobilePushToken
import de.braretix.notificationservice.model.TenantId
import de.braretix.notificationservice.persistence.model.DbAuditModel
import de.braretix.notificationservice.persistence.model.ProfileId

import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.IdClass
import jakarta.persistence.Table

import java.io.Serializable
import java.util.Locale
import java.util.UUID

@Entity
@Table(name = "MobilePushToken")
@IdClass(DbMobilePushToken.Id::class)
data class DbMobilePushToken(
    @jakarta.persistence.Id var token: String,
    @jakarta.persistence.Id
    @Enumerated(EnumType.STRING)
    var mobilePlatform: MobilePlatform,
    var mobilePlatformVersion: String?,
    var publicKey: String?,
    @jakarta.persistence.Id var profileId: Long,
    var tenantId: UUID?,
    var locale: Locale,
    var iosSilenceAlerts: Boolean,
) : DbAuditModel() {
    /**
     * The defaults give this key class the no-argument constructor that JPA needs. Its fields must
     * match the entity's three Id properties by name and type.
     */
    data class Id(
        var token: String = "",
        var mobilePlatform: MobilePlatform = MobilePlatform.IOS,
        var profileId: Long = -1L,
    ) : Serializable

    companion object {
        /**
         * A null tenantId stays null, and the raw profileId becomes a ProfileId userId.
         * checkNotNull throws IllegalStateException if either audit timestamp is still null.
         */
        fun toMobilePushToken(dbToken: DbMobilePushToken): MobilePushToken = with(dbToken) {
            MobilePushToken(
                token = token,
                mobilePlatform = mobilePlatform,
                mobilePlatformVersion = mobilePlatformVersion,
                publicKey = publicKey,
                userId = ProfileId(profileId),
                tenantId = tenantId?.let { TenantId(it) },
                locale = locale,
                iosSilenceAlerts = iosSilenceAlerts,
                createdAt = checkNotNull(createdAt),
                updatedAt = checkNotNull(updatedAt),
            )
        }

        /**
         * Unwraps userId back to the raw Long profileId, so the key matches the entity's stored
         * column.
         */
        fun toDbId(id: MobilePushToken.Id): DbMobilePushToken.Id = with(id) {
            DbMobilePushToken.Id(
                token = token,
                mobilePlatform = mobilePlatform,
                profileId = userId.id,
            )
        }
    }
}
