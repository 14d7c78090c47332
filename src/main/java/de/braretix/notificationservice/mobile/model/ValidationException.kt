/*
 * An unchecked exception with an optional error code. validate builds its message only when the
 * check fails, and never sets errorCode.
 */
package de.braretix.notificationservice.mobile.model

open class ValidationException(msg: String, val errorCode: String? = null) : RuntimeException(msg, null) {

	companion object {

		inline fun validate(value: Boolean, lazyMessage: () -> Any) {
			if (!value) {
				val message = lazyMessage()
				throw ValidationException(message.toString())
			}
		}
	}
}
