/*
 * Checks mobilePushEncryption.encryptContent from the receiving side, with HPKE base mode, X25519,
 * HKDF-SHA256 and ChaCha20-Poly1305. The profile id string is the HPKE info, so another profile
 * cannot open the content. One sender context seals the title and then the body. Because HPKE
 * nonces follow a sequence number, the receiving context must open them in the same order.
 */
package de.braretix.notificationservice.mobile.util

import de.braretix.notificationservice.persistence.model.ProfileId
import de.braretix.notificationservice.util.mobilePushEncryption
import java.security.SecureRandom
import java.util.Base64
import org.assertj.core.api.Assertions.assertThat
import org.bouncycastle.crypto.AsymmetricCipherKeyPair
import org.bouncycastle.crypto.generators.X25519KeyPairGenerator
import org.bouncycastle.crypto.hpke.HPKE
import org.bouncycastle.crypto.params.X25519KeyGenerationParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.junit.jupiter.api.Test

class MobilePushEncryptionTest {
    @Test
    fun `title and body open with the device's private key and the profile id, in that order`() {
        val keys = X25519KeyPairGenerator().apply { init(X25519KeyGenerationParameters(SecureRandom())) }.generateKeyPair()
        val publicKey = Base64.getEncoder().encodeToString((keys.public as X25519PublicKeyParameters).encoded)

        val content = mobilePushEncryption.encryptContent("Titel", "Text", publicKey, ProfileId(7))!!

        // Receiving context from the encapsulated key, the device's key pair and "PROFILE,7" as
        // info.
        val context = HPKE_SUITE.setupBaseR(Base64.getDecoder().decode(content.encapsulatedKey), keys, "PROFILE,7".toByteArray())
        // Empty associated data. The title opens first, at sequence 0, and the body second.
        assertThat(String(context.open(byteArrayOf(), Base64.getDecoder().decode(content.title)))).isEqualTo("Titel")
        assertThat(String(context.open(byteArrayOf(), Base64.getDecoder().decode(content.body)))).isEqualTo("Text")
        // With "PROFILE,8" as info the title does not open.
        assertThat(open(keys, "PROFILE,8", content.encapsulatedKey, content.title)).isNull()
        // A public key that cannot be read yields null instead of an exception.
        assertThat(mobilePushEncryption.encryptContent("Titel", "Text", "not a key", ProfileId(7))).isNull()
    }

    companion object {
        /**
         * Must match the suite used when encrypting, or nothing opens.
         */
        private val HPKE_SUITE = HPKE(HPKE.mode_base, HPKE.kem_X25519_SHA256, HPKE.kdf_HKDF_SHA256, HPKE.aead_CHACHA20_POLY1305)

        /** The first value sealed for the profile, or null when it does not open. */
        fun open(keys: AsymmetricCipherKeyPair, profileId: String, encapsulatedKey: String, sealed: String): String? =
            runCatching {
                // A fresh context, so only the value sealed first can open.
                val context = HPKE_SUITE.setupBaseR(Base64.getDecoder().decode(encapsulatedKey), keys, profileId.toByteArray())
                // Any failure, such as bad base64, a wrong key or a wrong profile, becomes null
                // through runCatching.
                String(context.open(byteArrayOf(), Base64.getDecoder().decode(sealed)))
            }.getOrNull()
    }
}
