/*
 * Holds the signed-in caller's profile, tenant and locale as one immutable value: the constructor
 * stores all three, and each getter returns its field as it was given.
 */
package de.braretix.notificationservice.authorization;

import de.braretix.notificationservice.model.TenantId;
import de.braretix.notificationservice.persistence.model.ProfileId;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The signed-in caller of a request: profile and tenant from the token, locale from the request.
 */
@ParametersAreNonnullByDefault
public class AuthorizationContext {
  private final ProfileId _profileId;
  private final TenantId _tenantId;
  private final Locale _locale;

  public AuthorizationContext(final ProfileId profileId, final TenantId tenantId, final Locale locale) {
    _profileId = profileId;
    _tenantId = tenantId;
    _locale = locale;
  }

  @Nonnull
  public ProfileId getProfileId() {
    return _profileId;
  }

  @Nonnull
  public TenantId getTenantId() {
    return _tenantId;
  }

  @Nonnull
  public Locale getLocale() {
    return _locale;
  }
}
