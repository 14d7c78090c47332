/*
 * Enumerates the supported mobile platforms.
 */
package de.braretix.notificationservice.mobile.model

enum class MobilePlatform {
    ANDROID,
    IOS;

    companion object {
        /**
         * Matching ignores case, so "ios" yields IOS, and unknown names throw
         * IllegalArgumentException.
         */
        fun toMobilePlatform(platform: String) = valueOf(platform.uppercase())
    }
}
