/*
 * Maps between a Spring Authentication and the attribute map of a token check response. Going out,
 * the principal is written under profileId, and authority names are added only when there are
 * some. Coming in, only profileId is read back, and a map without it produces no user
 * authentication.
 */
package de.braretix.notificationservice.security.oAuth;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.oauth2.provider.token.UserAuthenticationConverter;
import org.springframework.stereotype.Service;

/**
 * Translates Toro token responses into Spring Authentication objects, extracting the profileId into the Principal.
 *
 */
@Service("profileIdExtractingConverter")
public class OAuthTokenUserAuthenticationConverter implements UserAuthenticationConverter
{
    private final String _profileIdKey = "profileId";
    private final String _authoritiesKey = "authorities";
    /**
     * Placeholder credentials stored in every authentication that extractAuthentication builds.
     */
    private final String _undefinedCredentials = "N/A";

    /**
     * Extracts the profileId as the Principal. No credentials are provided.
     */
    @Override
    public Map<String, ?> convertUserAuthentication(final Authentication userAuthentication)
    {
        ImmutableMap.Builder<String, Object> response = ImmutableMap.builder();
        Collection<? extends GrantedAuthority> authorities = userAuthentication.getAuthorities();

        // ImmutableMap rejects null values, so a null principal throws NullPointerException here.
        response.put(_profileIdKey, userAuthentication.getPrincipal());

        if (authorities != null && !authorities.isEmpty())
        {
            // Authorities become a set of names, so duplicates collapse and their order is not
            // kept.
            response.put(_authoritiesKey, AuthorityUtils.authorityListToSet(authorities));
        }

        return response.build();
    }

    @Override
    public Authentication extractAuthentication(final Map<String, ?> map)
    {
        Object profileId = map.get(_profileIdKey);
        // Stays null when the map has no profileId.
        Authentication response = null;

        if (profileId != null)
        {
            Collection<? extends GrantedAuthority> authorities = ImmutableSet.of();
            // The three-argument constructor marks the token as authenticated. Authorities in the
            // map are never read, so the token always carries an empty set.
            response = new UsernamePasswordAuthenticationToken(profileId, _undefinedCredentials, authorities);
        }

        return response;
    }
}
