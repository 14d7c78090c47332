package de.braretix.notificationservice.util

import de.braretix.notificationservice.mobile.model.MobilePushNotification
import de.braretix.notificationservice.persistence.model.ProfileId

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
