// Stand-in for the maker's JWT filter library (not served by any registry), written from the
// service's calls; the JWT work is handed on to nimbus-jose-jwt.
package de.braretix.jwtfilter.verifier

import com.nimbusds.jose.JWEObject
import com.nimbusds.jose.crypto.RSADecrypter
import com.nimbusds.jose.crypto.RSASSAVerifier
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.proc.BadJWTException
import de.braretix.jwtfilter.keys.PublicKeyCache
import java.util.Date

fun interface JwtVerifier {
    /** The claims of a valid token; throws for any other. */
    fun verify(token: String): JWTClaimsSet
}

object JwtVerifiers {
    /**
     * Opens tokens of the encrypted generator: decrypts with the private key, checks the signature
     * with the public key and the expiry.
     */
    fun createEncryptedTokenVerifier(keys: PublicKeyCache) = JwtVerifier { token ->
        val jwe = JWEObject.parse(token).apply { decrypt(RSADecrypter(keys.privateKey)) }
        val signed = jwe.payload.toSignedJWT() ?: throw BadJWTException("The payload is not a signed JWT")
        if (!signed.verify(RSASSAVerifier(keys.publicKey))) throw BadJWTException("Invalid signature")
        val claims = signed.jwtClaimsSet
        if (claims.expirationTime?.after(Date()) != true) throw BadJWTException("Expired JWT")
        claims
    }
}
