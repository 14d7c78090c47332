package de.braretix.notificationservice.exception;

/**
 * Exception thrown when a notification was not found.
 *
 */
public class NotificationNotFoundException extends Exception {
	/**
	 * Checked, so every service caller must handle it; the controller turns it into a 404.
	 */
	private static final long serialVersionUID = 1L;
}
