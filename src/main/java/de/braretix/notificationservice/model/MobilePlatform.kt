package de.braretix.notificationservice.model

enum class MobilePlatform {
    ANDROID,
    IOS;

    companion object {
        /**
         * Case-insensitive, so "ios" becomes IOS. An unknown name throws IllegalArgumentException.
         */
        fun String.toMobilePlatform() = valueOf(uppercase())
    }
}
