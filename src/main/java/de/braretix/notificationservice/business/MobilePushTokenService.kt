/*
 * Stores push tokens, keyed by token string and platform, each tied to one profile. Registration
 * is an upsert: findOrCreate looks the key up through findByTokenAndPlatform and either overwrites
 * the stored row's profile, locale and alert flag or builds a new row. That row is then saved and
 * converted. Unregistering, lookup by profile and deletion by id use the same repository, and a
 * profile update for a profile that is not active removes all of that profile's tokens.
 */
package de.braretix.notificationservice.business

import de.braretix.notificationservice.model.MobilePlatform
import de.braretix.notificationservice.model.MobilePushToken
import de.braretix.notificationservice.model.Profile
import de.braretix.notificationservice.model.event.ProfileUpdateEvent
import de.braretix.notificationservice.persistence.MobilePushTokenRepository
import de.braretix.notificationservice.persistence.model.DbMobilePushToken
import de.braretix.notificationservice.persistence.model.ProfileId
import de.braretix.notificationservice.util.getDefaultSize

import java.util.Locale
import java.util.Optional

import org.springframework.context.event.EventListener
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class MobilePushTokenService(
    private val mobilePushTokenRepository: MobilePushTokenRepository
) {

    fun registerPushToken(
        token: String,
        platform: MobilePlatform,
        profileId: ProfileId,
        locale: Locale,
        iosSilenceAlerts: Boolean = false
    ): MobilePushToken {
        // A blank token fails here with IllegalArgumentException before any repository call.
        require(token.isNotBlank()) { "Token is blank" }
        // If the same token and platform were registered under another profile, the saved row now
        // belongs to profileId instead.
        return DbMobilePushToken.toMobilePushToken(
            mobilePushTokenRepository.save(
                findOrCreate(
                    token,
                    platform,
                    profileId,
                    locale,
                    iosSilenceAlerts
                )
            )
        )
    }

    fun unregisterPushToken(
        token: String,
        platform: MobilePlatform,
        profileId: ProfileId
    ) {
        require(token.isNotBlank()) { "Token is blank" }
        // Deletes only when the stored row belongs to the caller's profile; an unknown key or
        // another profile's token is ignored without error.
        findByTokenAndPlatform(token, platform)
            .filter { it.profileId == profileId.id }
            .ifPresent { mobilePushTokenRepository.delete(it) }
    }

    // profile ids are queried in batches of 1000 to keep the IN clause bounded
    fun findByProfileIds(profileIds: Iterable<ProfileId>): List<MobilePushToken> =
        profileIds.map { it.id }.chunked(1000)
            .flatMap { mobilePushTokenRepository.findByProfileIdIn(it) }
            .map { DbMobilePushToken.toMobilePushToken(it) }

    fun deletePushTokens(ids: Collection<MobilePushToken.Id>) {
        // An empty collection returns without calling the repository.
        if (ids.isEmpty()) {
            return
        }
        // Collecting into a set drops duplicate ids before the bulk delete.
        mobilePushTokenRepository.deleteAllById(ids.mapTo(LinkedHashSet(ids.getDefaultSize()),::toDbId))
    }

    @EventListener
    @Transactional
    fun onProfileUpdates(event: ProfileUpdateEvent) {
        // Any status other than ACTIVE clears every token of that profile, so a deactivated
        // profile stops receiving pushes; active profiles keep theirs.
        event.profile.takeIf { it.status != Profile.Status.ACTIVE }?.run {
            mobilePushTokenRepository.deleteByProfileId(id.id)
        }
    }

    private fun findOrCreate(
        token: String,
        platform: MobilePlatform,
        profileId: ProfileId,
        locale: Locale,
        iosSilenceAlerts: Boolean
    ) =
        findByTokenAndPlatform(token, platform)
            .map { instance ->
                instance.apply {
                    // Token and platform form the key and stay unchanged; only these three fields
                    // are overwritten on the existing row.
                    this.profileId = profileId.id
                    this.locale = locale
                    this.iosSilenceAlerts = iosSilenceAlerts
                }
            }
            .orElseGet {
                DbMobilePushToken(
                    token = token,
                    platform = platform,
                    profileId = profileId.id,
                    locale = locale,
                    iosSilenceAlerts = iosSilenceAlerts
                )
            }

    private fun findByTokenAndPlatform(token: String, platform: MobilePlatform): Optional<DbMobilePushToken> =
        mobilePushTokenRepository.findById(
            DbMobilePushToken.Id(
                token = token,
                platform = platform
            )
        )

    private fun toDbId(id: MobilePushToken.Id) = DbMobilePushToken.Id(
        token = id.token,
        platform = id.platform
    )

}
