/*
 * Builds the JWT verifier bean from key material held in the Spring environment. The constructor
 * wraps the jwt.privateKey and jwt.publicKey properties in providers that Base64-decode them and
 * passes both to one PublicKeyCache. getJwtVerifier then creates an encrypted-token verifier on
 * top of that cache.
 */
package de.braretix.notificationservice.security;

import de.braretix.jwtfilter.keys.KeyMaterialProvider;
import de.braretix.jwtfilter.keys.PublicKeyCache;
import de.braretix.jwtfilter.verifier.JwtVerifier;
import de.braretix.jwtfilter.verifier.JwtVerifiers;

import java.util.Base64;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
@ParametersAreNonnullByDefault
public class JwtConfig {
    private static final String ENVIRONMENT_KEY_FOR_JWT_PUBLIC_KEY = "jwt.publicKey";
    private static final String ENVIRONMENT_KEY_FOR_JWT_PRIVATE_KEY = "jwt.privateKey";

    private final PublicKeyCache _publicKeyCache;

    public JwtConfig(final Environment environment) {
        // Each provider reads its property when it is invoked, not when it is constructed. An
        // absent property yields an empty Optional rather than an error.
        KeyMaterialProvider privKeyProvider =
            () -> Optional.ofNullable(environment.getProperty(ENVIRONMENT_KEY_FOR_JWT_PRIVATE_KEY))
                .map(JwtConfig::base64Decode);
        KeyMaterialProvider pubKeyProvider =
            () -> Optional.ofNullable(environment.getProperty(ENVIRONMENT_KEY_FOR_JWT_PUBLIC_KEY))
                .map(JwtConfig::base64Decode);

        _publicKeyCache = new PublicKeyCache(privKeyProvider, pubKeyProvider);
    }

    @Nonnull
    private static byte[] base64Decode(final String base64Key) {
        // Uses the basic Base64 alphabet, so URL-safe or line-wrapped input throws
        // IllegalArgumentException.
        return Base64.getDecoder().decode(base64Key);
    }

    @Nonnull
    @Bean
    public JwtVerifier getJwtVerifier() {
        return JwtVerifiers.createEncryptedTokenVerifier(_publicKeyCache);
    }

}
