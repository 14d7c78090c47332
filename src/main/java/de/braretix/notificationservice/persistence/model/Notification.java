/*
 * Entity for one notification. It holds tenant and app ids, a default title, text and optional
 * secondary text, a timestamp, an optional target id and payload, and a type. Each of the three
 * texts has per-locale variants in a Map, and each map is stored in its own collection table keyed
 * by notification_id and locale. All three maps load eagerly. The named entity graph
 * "graph.Notification" lists the three maps so a query can ask for them to be fetched together.
 * Required fields carry both nullable = false and Bean Validation constraints on their getters.
 */
package de.braretix.notificationservice.persistence.model;

import de.braretix.notificationclient.model.NotificationType;

import java.time.Instant;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.MapKeyColumn;
import javax.persistence.NamedAttributeNode;
import javax.persistence.NamedEntityGraph;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

@Entity
@ParametersAreNonnullByDefault
@NamedEntityGraph(
  name = "graph.Notification",
  attributeNodes = {
    @NamedAttributeNode("localizedTitle"),
    @NamedAttributeNode("localizedText"),
    @NamedAttributeNode("localizedSecondaryText")
  }
)
public class Notification extends AuditModel {

  private static final long serialVersionUID = 1L;

  private UUID _id;

  private UUID _tenantId;

  private String _appId;

  private String _defaultTitle;

  // The maps start empty rather than null, so a notification built by the constructor has no
  // localized variants and the getters return an empty map.
  private Map<Locale, String> _localizedTitle = new HashMap<>();

  private String _defaultText;

  private Map<Locale, String> _localizedText = new HashMap<>();

  private String _defaultSecondaryText;

  private Map<Locale, String> _localizedSecondaryText = new HashMap<>();

  private Instant _timestamp;

  private String _targetId;

  private String _payload;

  private NotificationType _type;

  @Deprecated
  public Notification() {}

  // The constructor leaves secondary text, target id and payload null and the three maps empty;
  // callers set those through the setters.
  public Notification(
      UUID id,
      UUID tenantId,
      String appId,
      String defaultTitle,
      String defaultText,
      NotificationType type,
      Instant timestamp) {
    _id = id;
    _tenantId = tenantId;
    _appId = appId;
    _defaultTitle = defaultTitle;
    _defaultText = defaultText;
    _type = type;
    _timestamp = timestamp;
  }

  // There is no @GeneratedValue, so the id must be assigned before the entity is persisted.
  @Id
  public @Nonnull UUID getId() {
    return _id;
  }

  public void setId(UUID id) {
    _id = id;
  }

  @Column(nullable = false)
  @NotNull
  public @Nonnull UUID getTenantId() {
    return _tenantId;
  }

  public void setTenantId(UUID tenantId) {
    _tenantId = tenantId;
  }

  @Column(nullable = false)
  @NotBlank
  public @Nonnull String getAppId() {
    return _appId;
  }

  public void setAppId(String appId) {
    _appId = appId;
  }

  @Column(nullable = false)
  @NotBlank
  public @Nonnull String getDefaultTitle() {
    return _defaultTitle;
  }

  public void setDefaultTitle(String defaultTitle) {
    _defaultTitle = defaultTitle;
  }

  // Each map entry becomes one row of localized_title with columns notification_id, locale and
  // title. The title column is not nullable, so a null value in the map cannot be stored. For
  // example, an entry from Locale.GERMAN to a title gives one row for that locale.
  @ElementCollection(fetch = FetchType.EAGER)
  @MapKeyColumn(name = "locale")
  @Column(name = "title", nullable = false)
  @CollectionTable(
    name = "localized_title",
    joinColumns = {@JoinColumn(name = "notification_id")}
  )
  public @Nonnull Map<Locale, String> getLocalizedTitle() {
    return _localizedTitle;
  }

  public void setLocalizedTitle(Map<Locale, String> localizedTitle) {
    _localizedTitle = localizedTitle;
  }

  // TextType maps the value to the database's long text type, so it is not limited to the default
  // varchar length.
  @Column(nullable = false)
  @NotBlank
  @Type(type = "org.hibernate.type.TextType")
  public @Nonnull String getDefaultText() {
    return _defaultText;
  }

  public void setDefaultText(String defaultText) {
    _defaultText = defaultText;
  }

  // Stored like the localized titles but in localized_text, with TextType applied to the map
  // values.
  @ElementCollection(fetch = FetchType.EAGER)
  @MapKeyColumn(name = "locale")
  @Column(name = "text", nullable = false)
  @CollectionTable(
    name = "localized_text",
    joinColumns = {@JoinColumn(name = "notification_id")}
  )
  @Type(type = "org.hibernate.type.TextType")
  public @Nonnull Map<Locale, String> getLocalizedText() {
    return _localizedText;
  }

  public void setLocalizedText(Map<Locale, String> localizedText) {
    _localizedText = localizedText;
  }

  // Nullable, and the getter is marked @CheckForNull, so callers must handle a missing secondary
  // text.
  @CheckForNull
  @Type(type = "org.hibernate.type.TextType")
  public String getDefaultSecondaryText() {
    return _defaultSecondaryText;
  }

  public void setDefaultSecondaryText(@Nullable String defaultSecondaryText) {
    this._defaultSecondaryText = defaultSecondaryText;
  }

  @ElementCollection(fetch = FetchType.EAGER)
  @MapKeyColumn(name = "locale")
  @Column(name = "secondary_text", nullable = false)
  @CollectionTable(
    name = "localized_secondary_text",
    joinColumns = {@JoinColumn(name = "notification_id")}
  )
  @Type(type = "org.hibernate.type.TextType")
  public @Nonnull Map<Locale, String> getLocalizedSecondaryText() {
    return _localizedSecondaryText;
  }

  public void setLocalizedSecondaryText(Map<Locale, String> localizedSecondaryText) {
    _localizedSecondaryText = localizedSecondaryText;
  }

  // This is the notification's own time, kept apart from the inherited audit fields.
  @Column(nullable = false)
  @NotNull
  public @Nonnull Instant getTimestamp() {
    return _timestamp;
  }

  public void setTimestamp(Instant timestamp) {
    _timestamp = timestamp;
  }

  @CheckForNull
  public String getTargetId() {
    return _targetId;
  }

  public void setTargetId(@Nullable String targetId) {
    _targetId = targetId;
  }

  // Optional free-form content stored as long text; it is null when none was set.
  @CheckForNull
  @Type(type = "org.hibernate.type.TextType")
  public String getPayload() {
    return _payload;
  }

  public void setPayload(@Nullable String payload) {
    _payload = payload;
  }

  // The type is stored by constant name, so renaming a NotificationType constant affects rows
  // already stored.
  @Column(nullable = false)
  @Enumerated(EnumType.STRING)
  public @Nonnull NotificationType getType() {
    return _type;
  }

  public void setType(NotificationType type) {
    _type = type;
  }
}
