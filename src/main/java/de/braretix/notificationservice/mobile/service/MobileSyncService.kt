/*
 * Serves change lists to mobile clients and returns them with a new sync token. A token older than
 * CHANGES_MAX_AGE, or one issued for a tenant other than the caller's, is rejected. Otherwise the
 * token is turned into a change query that MobileChangesService runs for the caller's profile and
 * locale. The clock is read once per call, so the age check and the new token's timestamp share
 * one instant.
 */
package de.braretix.notificationservice.mobile.service

import de.braretix.notificationservice.authorization.AuthorizationContext
import de.braretix.notificationservice.exception.DeprecatedChangesException
import de.braretix.notificationservice.mobile.model.ValidationException
import de.braretix.notificationservice.mobile.model.MobileChangeList
import de.braretix.notificationservice.mobile.model.MobileSyncToken
import de.braretix.notificationservice.mobile.model.MobileSyncToken.Companion.toChangeQuery

import java.time.Clock
import java.time.Duration
import java.time.Instant

import org.springframework.stereotype.Service

@Service
open class MobileSyncService(
    private val changesService: MobileChangesService,
    private val clock: Clock,
) {
    open fun getChanges(syncToken: MobileSyncToken?, authContext: AuthorizationContext): MobileChangeList {
        val requestInstant = clock.instant()

        // The age check runs before the tenant check, so a stale token from another tenant throws
        // DeprecatedChangesException rather than ValidationException.
        checkForDeprecatedSyncToken(syncToken, requestInstant)
        validateTenant(syncToken, authContext)

        val changes = changesService.getChanges(
            syncToken.toChangeQuery(),
            authContext.profileId,
            authContext.locale
        )
        // The returned token is bound to the caller's tenant, so validateTenant accepts it on the
        // next call only from that tenant.
        return MobileChangeList(changes, MobileSyncToken(createdAt = requestInstant, tenantId = authContext.tenantId))
    }

    companion object {
        val CHANGES_MAX_AGE: Duration = Duration.ofDays(30)

        private fun validateTenant(syncToken: MobileSyncToken?, authContext: AuthorizationContext) {
            // A null token always passes, so a request without a token is not tenant-checked.
            ValidationException.validate(syncToken == null || syncToken.tenantId == authContext.tenantId) {
                "Sync token was issued for tenant ${syncToken?.tenantId} but user is logged into tenant ${authContext.tenantId}"
            }
        }

        private fun checkForDeprecatedSyncToken(syncToken: MobileSyncToken?, requestInstant: Instant) {
            if (syncToken == null) {
                return
            }

            // A request at day 40 gives a cutoff of day 10. A token from day 9 throws, while one
            // from exactly day 10 passes because the comparison is strict.
            if (syncToken.createdAt < requestInstant.minus(CHANGES_MAX_AGE)) {
                throw DeprecatedChangesException()
            }
        }
    }
}
