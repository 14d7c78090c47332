package de.braretix.notificationservice.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Model for open and archived notifications.
 *
 */
@ParametersAreNonnullByDefault
public class NotificationsCount {

	/**
	 * Plain ints, serialized as "open" and "archived".
	 */
	private final int _open;
	private final int _archived;


	/**
	 * Constructor
	 * @param open count of open notifications.
	 * @param archived count of archived notifications.
	 */
	@JsonCreator
	public NotificationsCount(@JsonProperty("open") final int open,
			@JsonProperty("archived") final int archived) {
		this._open = open;
		this._archived = archived;
	}

	public int getOpen() {
		return _open;
	}

	public int getArchived() {
		return _archived;
	}
}
