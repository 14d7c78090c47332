package de.braretix.notificationservice.model;

/**
 * Represents the status of a notification in the notification strip.
 *
 */
public enum NotificationStatus {

	/**
	 * The notification is `open`.
	 */
	OPEN,
	/**
	 * The notification is `archived`.
	 */
	ARCHIVED

}
