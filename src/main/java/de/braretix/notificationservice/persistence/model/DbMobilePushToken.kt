/*
 * JPA entity for a mobile push token, keyed by token and platform together and tied to a profile
 * by its numeric id. The nested Id class is the composite key class, and the companion extension
 * maps a stored row to the domain MobilePushToken.
 */
package de.braretix.notificationservice.persistence.model

import de.braretix.notificationservice.model.MobilePlatform
import de.braretix.notificationservice.model.MobilePushToken
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.IdClass
import jakarta.persistence.Table
import java.io.Serializable
import java.util.Locale

@Entity
@Table(name = "MobilePushToken")
@IdClass(DbMobilePushToken.Id::class)
data class DbMobilePushToken(
    @jakarta.persistence.Id
    var token: String,
    @jakarta.persistence.Id
    @Enumerated(EnumType.STRING)
    var platform: MobilePlatform,
    var profileId: Long,
    var locale: Locale,
    var iosSilenceAlerts: Boolean,
) : DbAuditModel() {
    /**
     * With every parameter defaulted, Kotlin also generates the no-argument constructor that JPA
     * uses for id classes.
     */
    data class Id(
        var token: String = "",
        var platform: MobilePlatform = MobilePlatform.IOS,
    ) : Serializable {}

    companion object {
        /**
         * Throws IllegalStateException when createdAt or updatedAt is null.
         */
        fun DbMobilePushToken.toMobilePushToken(): MobilePushToken = MobilePushToken(
            token = this.token,
            platform = this.platform,
            profileId = ProfileId(this.profileId),
            locale = this.locale,
            iosSilenceAlerts = this.iosSilenceAlerts,
            createdAt = checkNotNull(this.createdAt),
            updatedAt = checkNotNull(this.updatedAt),
        )
    }
}
