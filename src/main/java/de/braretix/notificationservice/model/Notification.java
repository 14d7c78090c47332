/*
 * Read-only notification as returned to clients, with texts already resolved for one locale and a
 * per-user marked flag. The Jackson creator lets the same shape be read back from JSON, and
 * InstantSerializer controls how the timestamp is written. fromDBNotification builds an instance
 * from a stored DbNotification. It rejects records without an id and picks locale-specific title,
 * text and secondary text, falling back to the record's defaults.
 */
package de.braretix.notificationservice.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.base.MoreObjects;

import de.braretix.notificationclient.model.NotificationType;
import de.braretix.notificationservice.persistence.model.DbNotification;
import de.braretix.notificationservice.serializer.InstantSerializer;

import java.time.Instant;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class Notification {
	private final UUID _id;
	private final UUID _tenantId;
	private final String _appId;
	private final String _title;
	private final String _text;
	private final String _secondaryText;
	private final Instant _timestamp;
	private final String _targetId;
	private final String _payload;
	private final NotificationType _type;
	/**
	 * Per-receiver state. It is supplied by the caller of fromDBNotification, not read from the
	 * database record.
	 */
	private final boolean _marked;

	/**
	 * Constructor.
	 *
	 * @param id
	 * @param tenantId
	 * @param appId
	 * @param title
	 * @param text
	 * @param secondaryText
	 * @param timestamp
	 * @param targetId
	 * @param payload
	 * @param type
	 * @param marked
	 */
	@JsonCreator
	public Notification(
			@JsonProperty("id") final UUID id,
			@JsonProperty("tenantId") final UUID tenantId,
			@JsonProperty("appId") final String appId,
			@JsonProperty("title") final String title,
			@JsonProperty("text") final String text,
			@Nullable @JsonProperty("secondaryText") final String secondaryText,
			@JsonProperty("timestamp") @JsonSerialize(using = InstantSerializer.class) final Instant timestamp,
			@Nullable @JsonProperty("targetId") final String targetId,
			@Nullable @JsonProperty("payload") final String payload,
			@JsonProperty("type") final NotificationType type,
			@JsonProperty("marked") final boolean marked) {
		// References are stored without null checks. Only secondaryText, targetId and payload are
		// allowed to be null, as the getters' @CheckForNull marks.
		_id = id;
		_tenantId = tenantId;
		_appId = appId;
		_title = title;
		_text = text;
		_secondaryText = secondaryText;
		_timestamp = timestamp;
		_targetId = targetId;
		_payload = payload;
		_type = type;
		_marked = marked;
	}

	@Nonnull
	public UUID getId() {
		return _id;
	}

	@Nonnull
	public UUID getTenantId() {
		return _tenantId;
	}

	@Nonnull
	public String getAppId() {
		return _appId;
	}

	@Nonnull
	public String getTitle() {
		return _title;
	}

	@Nonnull
	public String getText() {
		return _text;
	}

	@CheckForNull
	public String getSecondaryText() {
		return _secondaryText;
	}

	/**
	 * The same serializer is declared on the creator parameter too, so output goes through
	 * InstantSerializer rather than Jackson's default Instant format.
	 */
	@Nonnull
	@JsonSerialize(using = InstantSerializer.class)
	public Instant getTimestamp() {
		return _timestamp;
	}

	@CheckForNull
	public String getTargetId() {
		return _targetId;
	}

	@CheckForNull
	public String getPayload() {
		return _payload;
	}

	@Nonnull
	public NotificationType getType() {
		return _type;
	}

	public boolean isMarked() {
		return _marked;
	}

	/**
	 * Convert a {@link DbNotification} to a {@link Notification} by filter the
	 * correct language tag.
	 * @param locale the wanted locale
	 * @param dbNotification the database object
	 * @param marked if the notification is marked by the user
	 * @return the business notification object
	 */
	@SuppressWarnings("null")
	@Nonnull
	public static Notification fromDBNotification(final Locale locale, final DbNotification dbNotification, final boolean marked) {
		final UUID id = dbNotification.getId();
		// A null id means the record was never persisted. Such a record has no stable identity to
		// expose, so conversion fails with IllegalArgumentException.
		if (id == null) {
			throw new IllegalArgumentException("Unpersisted notification can not be converted into a business notification model");
		}

		// Lookup is by exact Locale key. A request for de-DE does not match an entry stored under
		// de and falls back to the default title. Guava's firstNonNull throws NullPointerException
		// if both values are null, so a default title is required.
		final String title = MoreObjects.firstNonNull(dbNotification.getLocalizedTitle().get(locale), dbNotification.getDefaultTitle());
		final String text = MoreObjects.firstNonNull(dbNotification.getLocalizedText().get(locale), dbNotification.getDefaultText());
		// The secondary text uses an explicit null check instead of firstNonNull because both
		// values may be null here, and a null result is allowed.
		final String localizedSecondaryText = dbNotification.getLocalizedSecondaryText().get(locale);
		return new Notification(id,
				dbNotification.getTenantId(),
				dbNotification.getAppId(),
				title,
				text,
				localizedSecondaryText != null ? localizedSecondaryText : dbNotification.getDefaultSecondaryText(),
				dbNotification.getTimestamp(),
				dbNotification.getTargetId(),
				dbNotification.getPayload(),
				dbNotification.getType(),
				marked);
	}
}
