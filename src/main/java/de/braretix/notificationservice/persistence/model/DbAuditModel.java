/*
 * Base mapping for audit timestamps that other persistence models can inherit. Spring Data's
 * AuditingEntityListener fills the creation and last-modified instants on the annotated fields,
 * and the column rules are placed on the getters.
 */
package de.braretix.notificationservice.persistence.model;

import java.io.Serializable;
import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.EntityListeners;
import jakarta.persistence.MappedSuperclass;

import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.LastModifiedDate;
import org.springframework.data.jpa.domain.support.AuditingEntityListener;

@MappedSuperclass
@EntityListeners(AuditingEntityListener.class)
@Access(AccessType.PROPERTY)
@ParametersAreNonnullByDefault
public abstract class DbAuditModel implements Serializable {

  private static final long serialVersionUID = 1L;

  @CreatedDate private Instant _createdAt;

  @LastModifiedDate private Instant _updatedAt;

  /**
   * updatable = false leaves this column out of UPDATE statements, so a later setCreatedAt call on
   * a persisted row is not written.
   */
  @Column(nullable = false, updatable = false)
  public @Nonnull Instant getCreatedAt() {
    return _createdAt;
  }

  public void setCreatedAt(Instant createdAt) {
    _createdAt = createdAt;
  }

  @Column(nullable = false)
  public @Nonnull Instant getUpdatedAt() {
    return _updatedAt;
  }

  public void setUpdatedAt(Instant updatedAt) {
    _updatedAt = updatedAt;
  }
}
