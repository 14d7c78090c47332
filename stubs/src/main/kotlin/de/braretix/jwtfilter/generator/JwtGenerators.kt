// Stand-in for the maker's JWT filter library (not served by any registry), written from the
// service's calls; the JWT work is handed on to nimbus-jose-jwt.
package de.braretix.jwtfilter.generator

import com.nimbusds.jose.EncryptionMethod
import com.nimbusds.jose.JWEAlgorithm
import com.nimbusds.jose.JWEHeader
import com.nimbusds.jose.JWEObject
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.Payload
import com.nimbusds.jose.crypto.MACSigner
import com.nimbusds.jose.crypto.RSAEncrypter
import com.nimbusds.jose.crypto.RSASSASigner
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import de.braretix.jwtfilter.keys.PublicKeyCache
import de.braretix.jwtfilter.keys.SecretKeyCache
import java.time.Duration
import java.time.Instant
import java.util.Date

fun interface JwtGenerator {
    /** A token for the subject with the given claims, valid for the lifetime from now. */
    fun generate(subject: String, claims: Map<String, Any>, lifetime: Duration): String
}

object JwtGenerators {
    /**
     * Signed with the private key (RS256), then encrypted to the public key (RSA-OAEP-256, A256GCM).
     */
    fun createEncryptedJwtGenerator(keys: PublicKeyCache) = JwtGenerator { subject, claims, lifetime ->
        val signed = SignedJWT(JWSHeader(JWSAlgorithm.RS256), claimsSet(subject, claims, lifetime))
        signed.sign(RSASSASigner(keys.privateKey))
        val header = JWEHeader.Builder(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A256GCM).contentType("JWT").build()
        JWEObject(header, Payload(signed)).apply { encrypt(RSAEncrypter(keys.publicKey)) }.serialize()
    }

    /** Signed with the shared secret (HS256), not encrypted. */
    fun createPlaintextSignedJwtGenerator(keys: SecretKeyCache) = JwtGenerator { subject, claims, lifetime ->
        SignedJWT(JWSHeader(JWSAlgorithm.HS256), claimsSet(subject, claims, lifetime))
            .apply { sign(MACSigner(keys.secretKey)) }
            .serialize()
    }

    private fun claimsSet(subject: String, claims: Map<String, Any>, lifetime: Duration): JWTClaimsSet {
        val now = Instant.now()
        return JWTClaimsSet.Builder()
            .subject(subject)
            .issueTime(Date.from(now))
            .expirationTime(Date.from(now.plus(lifetime)))
            .apply { claims.forEach { (name, value) -> claim(name, value) } }
            .build()
    }
}
