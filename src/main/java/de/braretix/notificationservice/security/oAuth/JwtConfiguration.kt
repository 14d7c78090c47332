/*
 * Reads Base64 key material from the Spring Environment into two key caches and exposes JWT
 * generator and verifier beans built on them. The key-pair cache backs the primary encrypted
 * generator and verifier, and the secret-key cache backs a plaintext signed generator that is only
 * reachable by its bean name.
 */
package de.braretix.notificationservice.security.oAuth

import de.braretix.jwtfilter.generator.JwtGenerator
import de.braretix.jwtfilter.generator.JwtGenerators
import de.braretix.jwtfilter.keys.PublicKeyCache
import de.braretix.jwtfilter.keys.SecretKeyCache
import de.braretix.jwtfilter.verifier.JwtVerifier
import de.braretix.jwtfilter.verifier.JwtVerifiers
import java.util.Base64
import java.util.Optional
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Primary
import org.springframework.core.env.Environment

@Configuration
open class JwtConfiguration(environment: Environment) {

    companion object {

        private const val ENVIRONMENT_KEY_FOR_JWT_PUBLIC_KEY: String = "just.common.jwt.publicKey"
        private const val ENVIRONMENT_KEY_FOR_JWT_PRIVATE_KEY: String = "just.common.jwt.privateKey"
        private const val ENVIRONMENT_KEY_FOR_EJABBERD_JWT_SECRET_KEY: String = "just.common.jwt.ejabberd.secretKey"
        internal const val DEFAULT_LIFETIME = 120L

        /**
         * Uses the basic Base64 alphabet, so URL-safe or line-wrapped values throw
         * IllegalArgumentException.
         */
        private fun base64Decode(base64Key: String): ByteArray =
            Base64.getDecoder().decode(base64Key)
    }

    /**
     * A missing property becomes an empty Optional instead of failing here; the private key
     * supplier is passed first and the public key supplier second.
     */
    private val publicKeyCache: PublicKeyCache = PublicKeyCache(
        { Optional.ofNullable(environment.getProperty(ENVIRONMENT_KEY_FOR_JWT_PRIVATE_KEY)).map { base64Decode(it) } },
        { Optional.ofNullable(environment.getProperty(ENVIRONMENT_KEY_FOR_JWT_PUBLIC_KEY)).map { base64Decode(it) } },
    )
    private val ejabberdJwtSecretKeyCache: SecretKeyCache = SecretKeyCache(
        { Optional.ofNullable(environment.getProperty(ENVIRONMENT_KEY_FOR_EJABBERD_JWT_SECRET_KEY)).map { base64Decode(it) } }
    )

    /**
     * Primary, so unqualified JwtGenerator injections get this bean rather than
     * ejabberdJwtGenerator.
     */
    @Bean
    @Primary
    internal open fun jwtGenerator(): JwtGenerator = JwtGenerators.createEncryptedJwtGenerator(publicKeyCache)

    @Bean
    @Primary
    internal open fun jwtVerifier(): JwtVerifier = JwtVerifiers.createEncryptedTokenVerifier(publicKeyCache)

    @Bean(name = ["ejabberdJwtGenerator"])
    internal open fun ejabberdJwtGenerator(): JwtGenerator = JwtGenerators.createPlaintextSignedJwtGenerator(
        ejabberdJwtSecretKeyCache
    )
}
