@file:JvmName("MobilePushEncryptionKt")

package de.braretix.notificationservice.util

import de.braretix.notificationservice.mobile.model.MobilePushNotification
import de.braretix.notificationservice.persistence.model.ProfileId
import org.bouncycastle.crypto.hpke.HPKE
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.util.encoders.Base64
import org.slf4j.LoggerFactory
import kotlin.text.Charsets

/**
 * Implementations report failure by returning null rather than throwing, so callers must handle a
 * missing result.
 */
fun interface MobilePushEncryption {

	/**
	 * Encrypt the given title and body for use in a mobile push notification for the device with the given public key and associated profile ID.
	 *
	 * @return the encrypted content, or `null` if an error occurs.
	 */
	fun encryptContent(title: String, body: String, publicKey: String, profileId: ProfileId): MobilePushNotification.EncryptedContent?
}

internal val mobilePushEncryption = MobilePushEncryption { title, body, publicKey, profileId ->
	try {
		val publicKeyParam = X25519PublicKeyParameters(Base64.decode(publicKey))
		val info = profileId.toString().toByteArray(Charsets.UTF_8)

		// The info bytes bind the ciphertext to the profile ID; the receiver must use the same
		// UTF-8 profile ID string to open it.
		val hpke = HPKE(HPKE.mode_base, HPKE.kem_X25519_SHA256, HPKE.kdf_HKDF_SHA256, HPKE.aead_CHACHA20_POLY1305)
		val context = hpke.setupBaseS(publicKeyParam, info)

		// Both seals share one HPKE context, whose nonce advances per seal, so the receiver must
		// open the title before the body. The AAD is empty.
		val encryptedTitle = Base64.toBase64String(context.seal(byteArrayOf(), title.toByteArray(Charsets.UTF_8)))
		val encryptedBody = Base64.toBase64String(context.seal(byteArrayOf(), body.toByteArray(Charsets.UTF_8)))

		MobilePushNotification.EncryptedContent(encryptedTitle, encryptedBody, Base64.toBase64String(context.encapsulation))
	} catch (e: RuntimeException) {
		LOG.error("Error encrypting mobile push message", e)
		null
	}
}

private val LOG = LoggerFactory.getLogger(MobilePushEncryption::class.java)
