/*
 * JPA entity for one notification row in the "Notification" table, holding tenant and app ids, a
 * type, a timestamp and default texts, plus five locale-keyed maps of translated texts, each
 * stored in its own collection table joined by notification_id. Mapping annotations sit on the
 * getters, so the provider reads and writes state through the getter/setter pairs. The default
 * title passes through the truncation helper on every write path, including when the provider
 * loads a row through setDefaultTitle.
 */
package de.braretix.notificationservice.persistence.model;

import de.braretix.notificationclient.model.NotificationType;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.NamedAttributeNode;
import jakarta.persistence.NamedEntityGraph;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The graph lists all five localized maps so a query that applies it loads them together with the
 * notification; each map is also mapped with EAGER fetch.
 */
@Entity
@Table(name = "Notification")
@ParametersAreNonnullByDefault
@NamedEntityGraph(
    name = "graph.Notification",
    attributeNodes = {
      @NamedAttributeNode(value = "localizedTitle"),
      @NamedAttributeNode(value = "localizedText"),
      @NamedAttributeNode(value = "localizedSecondaryText"),
      @NamedAttributeNode(value = "localizedMailContainerName"),
      @NamedAttributeNode(value = "localizedMailReplacementText")
    })
public class DbNotification extends DbAuditModel {

  private static final long serialVersionUID = 1L;

  private UUID _id;
  private UUID _tenantId;
  private String _appId;
  private String _defaultTitle;
  // Maps start as empty HashMaps, so a fresh entity returns empty maps, not null. The setters
  // replace the whole map reference, so passing null there would break the @Nonnull contract of
  // the getter.
  private Map<Locale, String> _localizedTitle = new HashMap<>();
  private String _defaultText;
  private Map<Locale, String> _localizedText = new HashMap<>();
  private String _defaultSecondaryText;
  private Map<Locale, String> _localizedSecondaryText = new HashMap<>();
  private String _mailAuthorName;
  private String _defaultMailContainerName;
  private Map<Locale, String> _localizedMailContainerName = new HashMap<>();
  private String _defaultMailReplacementText;
  private Map<Locale, String> _localizedMailReplacementText = new HashMap<>();
  private Instant _timestamp;
  private String _targetId;
  private String _payload;
  private NotificationType _type;

  // No-argument constructor for the persistence provider. It leaves every scalar field null, so an
  // instance built this way fails the nullable=false and validation constraints until the setters
  // fill it. Its deprecation makes the compiler warn at call sites.
  @Deprecated
  public DbNotification() {}

  // Fills only the required columns. Secondary text, mail fields, target id and payload stay null
  // until their setters run, and the title is truncated before it is stored.
  public DbNotification(
      final UUID id,
      final UUID tenantId,
      final String appId,
      final String defaultTitle,
      final String defaultText,
      final NotificationType type,
      final Instant timestamp) {
    _id = id;
    _tenantId = tenantId;
    _appId = appId;
    _defaultTitle = truncateTitleToMaxSize(defaultTitle);
    _defaultText = defaultText;
    _type = type;
    _timestamp = timestamp;
  }

  // With @Id on a getter, JPA uses property access for the whole entity, so every persisted
  // attribute must have a matching getter and setter pair.
  @Id
  @Nonnull
  public UUID getId() {
    return _id;
  }

  public void setId(final UUID id) {
    _id = id;
  }

  // nullable=false is enforced by the schema and @NotNull by bean validation. @Nonnull only
  // informs static analysis and checks nothing at runtime.
  @Column(nullable = false)
  @NotNull
  @Nonnull
  public UUID getTenantId() {
    return _tenantId;
  }

  public void setTenantId(final UUID tenantId) {
    _tenantId = tenantId;
  }

  @Column(nullable = false)
  @NotBlank
  @Nonnull
  public String getAppId() {
    return _appId;
  }

  public void setAppId(final String appId) {
    _appId = appId;
  }

  @Column(nullable = false)
  @NotBlank
  @Nonnull
  public String getDefaultTitle() {
    return _defaultTitle;
  }

  // The provider also calls this on load, so an over-long title in the database comes back already
  // cut to 255 characters.
  public void setDefaultTitle(final String defaultTitle) {
    _defaultTitle = truncateTitleToMaxSize(defaultTitle);
  }

  // Stored as one row per locale in localized_title, with columns notification_id, locale and
  // title, so each locale can hold at most one title per notification.
  @ElementCollection(fetch = FetchType.EAGER)
  @MapKeyColumn(name = "locale")
  @Column(name = "title", nullable = false)
  @CollectionTable(
      name = "localized_title",
      joinColumns = @JoinColumn(name = "notification_id"))
  @Nonnull
  public Map<Locale, String> getLocalizedTitle() {
    return _localizedTitle;
  }

  // Replacing the map swaps the collection the provider tracks. Entries missing from the new map
  // are deleted from localized_title on flush.
  public void setLocalizedTitle(final Map<Locale, String> localizedTitle) {
    _localizedTitle = localizedTitle;
  }

  @Column(nullable = false)
  @NotBlank
  @Nonnull
  public String getDefaultText() {
    return _defaultText;
  }

  public void setDefaultText(final String defaultText) {
    _defaultText = defaultText;
  }

  @ElementCollection(fetch = FetchType.EAGER)
  @MapKeyColumn(name = "locale")
  @Column(name = "text", nullable = false)
  @CollectionTable(
      name = "localized_text",
      joinColumns = @JoinColumn(name = "notification_id"))
  @Nonnull
  public Map<Locale, String> getLocalizedText() {
    return _localizedText;
  }

  public void setLocalizedText(final Map<Locale, String> localizedText) {
    _localizedText = localizedText;
  }

  // No @Column here, so the column gets the default mapping and accepts null, unlike defaultText.
  @CheckForNull
  public String getDefaultSecondaryText() {
    return _defaultSecondaryText;
  }

  public void setDefaultSecondaryText(
      @Nullable final String defaultSecondaryText) {
    _defaultSecondaryText = defaultSecondaryText;
  }

  // Map values cannot be null because the column is non-nullable; leave a locale out instead of
  // mapping it to null.
  @ElementCollection(fetch = FetchType.EAGER)
  @MapKeyColumn(name = "locale")
  @Column(name = "secondary_text", nullable = false)
  @CollectionTable(
      name = "localized_secondary_text",
      joinColumns = @JoinColumn(name = "notification_id"))
  @Nonnull
  public Map<Locale, String> getLocalizedSecondaryText() {
    return _localizedSecondaryText;
  }

  public void setLocalizedSecondaryText(
      final Map<Locale, String> localizedSecondaryText) {
    _localizedSecondaryText = localizedSecondaryText;
  }

  @CheckForNull
  public String getMailAuthorName() {
    return _mailAuthorName;
  }

  public void setMailAuthorName(@Nullable final String mailAuthorName) {
    _mailAuthorName = mailAuthorName;
  }

  @CheckForNull
  public String getDefaultMailContainerName() {
    return _defaultMailContainerName;
  }

  public void setDefaultMailContainerName(
      @Nullable final String defaultMailContainerName) {
    _defaultMailContainerName = defaultMailContainerName;
  }

  // Like the other localized maps, this one is keyed by Locale in a separate table, while its
  // default counterpart may be null.
  @ElementCollection(fetch = FetchType.EAGER)
  @MapKeyColumn(name = "locale")
  @Column(name = "mail_container_name", nullable = false)
  @CollectionTable(
      name = "localized_mail_container_name",
      joinColumns = @JoinColumn(name = "notification_id"))
  @Nonnull
  public Map<Locale, String> getLocalizedMailContainerName() {
    return _localizedMailContainerName;
  }

  public void setLocalizedMailContainerName(
      final Map<Locale, String> localizedMailContainerName) {
    _localizedMailContainerName = localizedMailContainerName;
  }

  @CheckForNull
  public String getDefaultMailReplacementText() {
    return _defaultMailReplacementText;
  }

  public void setDefaultMailReplacementText(
      @Nullable final String defaultMailReplacementText) {
    _defaultMailReplacementText = defaultMailReplacementText;
  }

  @ElementCollection(fetch = FetchType.EAGER)
  @MapKeyColumn(name = "locale")
  @Column(name = "mail_replacement_text", nullable = false)
  @CollectionTable(
      name = "localized_mail_replacement_text",
      joinColumns = @JoinColumn(name = "notification_id"))
  @Nonnull
  public Map<Locale, String> getLocalizedMailReplacementText() {
    return _localizedMailReplacementText;
  }

  public void setLocalizedMailReplacementText(
      final Map<Locale, String> localizedMailReplacementText) {
    _localizedMailReplacementText = localizedMailReplacementText;
  }

  // The timestamp comes from the caller; nothing in this entity sets or updates it.
  @Column(nullable = false)
  @NotNull
  @Nonnull
  public Instant getTimestamp() {
    return _timestamp;
  }

  public void setTimestamp(final Instant timestamp) {
    _timestamp = timestamp;
  }

  @CheckForNull
  public String getTargetId() {
    return _targetId;
  }

  public void setTargetId(@Nullable final String targetId) {
    _targetId = targetId;
  }

  @CheckForNull
  public String getPayload() {
    return _payload;
  }

  public void setPayload(@Nullable final String payload) {
    _payload = payload;
  }

  // EnumType.STRING stores the constant's name. Renaming a NotificationType constant makes
  // existing rows unreadable, while reordering constants does not.
  @Column(nullable = false)
  @Enumerated(EnumType.STRING)
  @Nonnull
  public NotificationType getType() {
    return _type;
  }

  public void setType(final NotificationType type) {
    _type = type;
  }

  // Keeps titles within 255 characters. A title of up to 255 is returned unchanged. Anything
  // longer is cut to 252 characters plus "...", so a 300-character title becomes 255. A null
  // title throws NullPointerException, so the constructor and setDefaultTitle reject null.
  private String truncateTitleToMaxSize(final String title) {
    final int maxSize = 255;
    return title.length() <= maxSize ? title : title.substring(0, maxSize - 3)
        + "...";
  }
}
