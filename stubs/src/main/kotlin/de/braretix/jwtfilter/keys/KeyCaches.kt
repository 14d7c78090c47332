// Stand-in for the maker's JWT filter library (not served by any registry), written from the
// service's calls: keys read once from their suppliers and kept.
package de.braretix.jwtfilter.keys

import java.security.KeyFactory
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Optional

/**
 * An RSA key pair: the private key as PKCS#8, the public key as X.509 bytes. A missing key fails
 * every use of it.
 */
class PublicKeyCache(
    privateKey: () -> Optional<ByteArray>,
    publicKey: () -> Optional<ByteArray>,
) {
    val privateKey: RSAPrivateKey by lazy {
        RSA.generatePrivate(PKCS8EncodedKeySpec(privateKey().orElseThrow { IllegalStateException("No JWT private key") })) as RSAPrivateKey
    }
    val publicKey: RSAPublicKey by lazy {
        RSA.generatePublic(X509EncodedKeySpec(publicKey().orElseThrow { IllegalStateException("No JWT public key") })) as RSAPublicKey
    }

    private companion object {
        val RSA: KeyFactory = KeyFactory.getInstance("RSA")
    }
}

/**
 * A shared secret for HMAC-signed tokens.
 */
class SecretKeyCache(secretKey: () -> Optional<ByteArray>) {
    val secretKey: ByteArray by lazy { secretKey().orElseThrow { IllegalStateException("No JWT secret key") } }
}
