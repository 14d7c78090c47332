package de.braretix.notificationservice.security.filter;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.security.oauth2.provider.authentication.OAuth2AuthenticationManager;
import org.springframework.security.oauth2.provider.authentication.OAuth2AuthenticationProcessingFilter;
import org.springframework.security.oauth2.provider.token.ResourceServerTokenServices;

/**
 * Handles Toro OAuth2 tokens by checking them with the given token services. This filter sits in front of the JWT
 * filter.
 */
@ParametersAreNonnullByDefault
public class ToroOAuthFilter extends OAuth2AuthenticationProcessingFilter {
    public ToroOAuthFilter(final ResourceServerTokenServices tokenService) {
        // A dedicated manager means tokens are checked only against the given token services.
        OAuth2AuthenticationManager authenticationManager = new OAuth2AuthenticationManager();
        authenticationManager.setTokenServices(tokenService);
        setAuthenticationManager(authenticationManager);
        // With false, a request without a bearer token keeps any authentication already in the
        // security context rather than having it cleared.
        setStateless(false);
    }
}
