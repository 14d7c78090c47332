/*
 * Checked exception with no message or cause; its type alone signals the condition.
 */
package de.braretix.notificationservice.controller.exception;

public class NotificationNotFoundException extends Exception
{
	private static final long serialVersionUID = 1L;
}
