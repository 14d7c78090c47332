package de.braretix.notificationservice.mobile.service

import de.braretix.notificationservice.authorization.AuthorizationContext
import de.braretix.notificationservice.mobile.model.MobilePlatform
import de.braretix.notificationservice.mobile.model.MobilePushToken
import de.braretix.notificationservice.mobile.persistence.MobilePushTokenRepository
import de.braretix.notificationservice.mobile.persistence.model.DbMobilePushToken
import de.braretix.notificationservice.model.Profile
import de.braretix.notificationservice.model.TenantId
import de.braretix.notificationservice.model.event.ProfileUpdateEvent
import de.braretix.notificationservice.persistence.model.ProfileId
import de.braretix.notificationservice.util.defaultSize
import org.springframework.context.event.EventListener
import org.springframework.data.auditing.AuditingHandler
import org.springframework.data.domain.Pageable
import org.springframework.data.domain.Slice
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.util.LinkedHashSet
import java.util.Locale

private const val MOBILE_TOKEN_BLANK_MESSAGE = "Token is blank"

@Service
class MobilePushTokenService(
  private val mobilePushTokenRepository: MobilePushTokenRepository,
  private val auditingHandler: AuditingHandler,
) {

  /**
   * Registers a push token for a user's profile.
   *
   * @param token The push token value
   * @param mobilePlatform The mobile platform
   * @param mobilePlatformVersion The platform version
   * @param  publicKey The public key; if null, an existing token keeps its stored key.
   * @param authContext The authorization context containing profile and tenant information
   * @param iosSilenceAlerts Whether iOS alerts should be silenced for this device token
   * @return The registered mobile push token
   * @throws IllegalArgumentException if the token is blank
   */
  fun registerPushToken(
    token: String,
    mobilePlatform: MobilePlatform,
    mobilePlatformVersion: String?,
    publicKey: String?,
    authContext: AuthorizationContext,
    iosSilenceAlerts: Boolean = false,
  ): MobilePushToken {
    // Rejects blank tokens before any lookup or write.
    require(token.isNotBlank()) { MOBILE_TOKEN_BLANK_MESSAGE }
    val locale = authContext.getLocale()

    var mobilePushToken =
      findOrCreate(
        token,
        mobilePlatform,
        mobilePlatformVersion,
        publicKey,
        authContext.getProfileId(),
        authContext.getTenantId(),
        locale,
        iosSilenceAlerts,
      )
    // Stamps the modification audit fields before saving, so re-registering an unchanged token
    // still records a new modification time.
    mobilePushToken = auditingHandler.markModified(mobilePushToken)
    // Keeps the instance returned by save, which may differ from the one passed in.
    mobilePushToken = mobilePushTokenRepository.save(mobilePushToken)
    return DbMobilePushToken.toMobilePushToken(mobilePushToken)
  }

  /**
   * Unregisters a push token for a user's profile.
   *
   * @param token The push token value to remove
   * @param mobilePlatform The mobile platform associated with the token
   * @param authContext The authorization context containing profile information
   * @throws IllegalArgumentException if the token is blank
   */
  fun unregisterPushToken(
    token: String,
    mobilePlatform: MobilePlatform,
    authContext: AuthorizationContext,
  ) {
    require(token.isNotBlank()) { MOBILE_TOKEN_BLANK_MESSAGE }
    // Only the caller's own entry is removed; a missing entry is silently ignored.
    val mobilePushToken = findById(token, mobilePlatform, authContext.getProfileId())
    mobilePushToken.ifPresent { mobilePushTokenRepository.delete(it) }
  }

  fun findByProfileIds(profileIds: Iterable<ProfileId>): List<MobilePushToken> =
    mobilePushTokenRepository
      .findByProfileIdIn(profileIds.map { it.id })
      .map { DbMobilePushToken.toMobilePushToken(it) }

  fun deletePushTokens(ids: Collection<MobilePushToken.Id>) {
    if (ids.isEmpty()) return
    // Returns early so an empty input never reaches the repository; the set drops duplicate ids
    // and keeps their order.
    mobilePushTokenRepository.deleteAllById(ids.mapTo(LinkedHashSet(ids.defaultSize)) { DbMobilePushToken.toDbId(it) })
  }

  /**
   * Derived delete queries need a surrounding transaction.
   */
  @Transactional
  fun deleteUserPushTokens(authContext: AuthorizationContext) {
    mobilePushTokenRepository.deleteByProfileId(authContext.getProfileId().id)
  }

  fun findAll(pageable: Pageable): Slice<MobilePushToken> {
    return mobilePushTokenRepository.findAllBy(pageable).map { DbMobilePushToken.toMobilePushToken(it) }
  }

  @EventListener
  @Transactional
  fun onProfileUpdates(
    event: ProfileUpdateEvent,
  ) {
    val profile = event.profile
    // Any status other than ACTIVE removes every token of the profile.
    if (profile.getStatus() != Profile.Status.ACTIVE) {
      // delete all tokens if profile is no longer active
      mobilePushTokenRepository.deleteByProfileId(profile.id.id)
    }
  }

  private fun findOrCreate(
    token: String,
    mobilePlatform: MobilePlatform,
    mobilePlatformVersion: String?,
    publicKey: String?,
    profileId: ProfileId,
    tenantId: TenantId,
    locale: Locale,
    iosSilenceAlerts: Boolean,
  ): DbMobilePushToken {
    val mobilePushToken = findById(token, mobilePlatform, profileId)
    return mobilePushToken
      .map { existingToken ->
        existingToken.mobilePlatformVersion = mobilePlatformVersion
        // A null public key keeps the stored one, while a null platform version replaces the
        // stored version.
        existingToken.publicKey = publicKey ?: existingToken.publicKey
        // Tenant and locale are refreshed from the current authorization context on every
        // registration.
        existingToken.tenantId = tenantId.value
        existingToken.locale = locale
        existingToken.iosSilenceAlerts = iosSilenceAlerts
        existingToken
      }
      .orElseGet {
        DbMobilePushToken(
          token,
          mobilePlatform,
          mobilePlatformVersion,
          publicKey,
          profileId.id,
          tenantId.value,
          locale,
          iosSilenceAlerts,
        )
      }
  }

  /**
   * A token's identity is the token value, platform and profile together, so the same token under
   * another profile or platform is a separate entry.
   */
  private fun findById(
    token: String,
    mobilePlatform: MobilePlatform,
    profileId: ProfileId,
  ) =
    mobilePushTokenRepository.findById(DbMobilePushToken.Id(token, mobilePlatform, profileId.id))
}
