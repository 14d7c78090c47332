/*
 * Checks Toro access tokens against a remote check-token endpoint and caches the resulting
 * OAuth2Authentication for each token string. The constructor configures a RemoteTokenServices
 * delegate with the endpoint URL and client credentials, and plugs the injected profileId
 * converter into its access token converter. loadAuthentication reads through a Caffeine cache
 * whose loader calls the delegate, while readAccessToken goes straight to the delegate.
 */
package de.braretix.notificationservice.security.oAuth;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import java.time.Duration;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.common.exceptions.InvalidTokenException;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.token.DefaultAccessTokenConverter;
import org.springframework.security.oauth2.provider.token.RemoteTokenServices;
import org.springframework.security.oauth2.provider.token.ResourceServerTokenServices;
import org.springframework.security.oauth2.provider.token.UserAuthenticationConverter;
import org.springframework.stereotype.Service;

/**
 * Provides Toro authentication via remote token checking to Spring, specializing for extracting the profileId
 * into the Principal
 */
@Service
@ParametersAreNonnullByDefault
public class RemoteTokenService implements ResourceServerTokenServices {

    private final RemoteTokenServices _delegateTokenServices;
    private final LoadingCache<String, OAuth2Authentication> _tokenCache;

    @Autowired
    public RemoteTokenService(@Value("${just.notifications.oauth2.resource.client_id}") String clientId,
                              @Value("${just.notifications.oauth2.resource.client_secret}") String clientSecret,
                              @Value("${just.notifications.toro.internal.baseUrl}") String baseUrl,
                              @Value("${just.notifications.oauth2.resource.check_token_endpoint}") String checkTokenEndpoint,
                              @Qualifier("profileIdExtractingConverter") UserAuthenticationConverter userAuthenticationConverter,
                              @Value("${just.notifications.oauth2.resource.accessTokenCache.maxSize: 1000}") int maxAccessTokenCacheSize) {
        DefaultAccessTokenConverter tokenConverter = new DefaultAccessTokenConverter();

        // The user converter turns the check response map into the user part of the
        // authentication, so the principal becomes the profileId value.
        tokenConverter.setUserTokenConverter(userAuthenticationConverter);

        _delegateTokenServices = new RemoteTokenServices();
        // Plain string concatenation, so baseUrl and checkTokenEndpoint must between them supply
        // exactly one slash.
        _delegateTokenServices.setCheckTokenEndpointUrl(baseUrl + checkTokenEndpoint);
        _delegateTokenServices.setClientId(clientId);
        _delegateTokenServices.setClientSecret(clientSecret);
        _delegateTokenServices.setAccessTokenConverter(tokenConverter);

        // Example: a token first seen at 0s is served from the cache with no remote call until 5s.
        // A read at 10s still returns the cached value while Caffeine reloads it in the
        // background. With no further reads, the entry is dropped at 60s and the next read waits
        // for the remote check. Entries beyond maxAccessTokenCacheSize, which defaults to 1000 in
        // the placeholder, are evicted.
        this._tokenCache = Caffeine.newBuilder()
            // cached tokens expire after a minute at most, so revoked/expired tokens don't stay valid for long
            .expireAfterWrite(Duration.ofMinutes(1))
            // re-check cached tokens with the remote service after 5s
            .refreshAfterWrite(Duration.ofSeconds(5))
            .maximumSize(maxAccessTokenCacheSize)
            .recordStats()
            .build(_delegateTokenServices::loadAuthentication);
    }

    @Override
    public OAuth2Authentication loadAuthentication(String accessToken) throws AuthenticationException, InvalidTokenException {
        // Unchecked loader exceptions such as InvalidTokenException reach the caller, and failed
        // loads are not cached, so an invalid token is checked remotely on each request.
        return _tokenCache.get(accessToken);
    }

    @Override
    public OAuth2AccessToken readAccessToken(String accessToken) {
        // Bypasses the cache, so every call goes to the delegate.
        return _delegateTokenServices.readAccessToken(accessToken);
    }
}
