/*
 * Loads notification entities by id in batches and returns them keyed by id. findByIds splits the
 * id set into chunks of at most MAX_IN_CLAUSE_PARAMS and runs findAllById, with the
 * "graph.Notification" entity graph, once per chunk. It then merges the results into an immutable
 * map.
 */
package de.braretix.notificationservice.persistence;

import com.google.common.base.Functions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterators;

import de.braretix.notificationservice.persistence.model.DbNotification;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
@ParametersAreNonnullByDefault
public interface NotificationRepository extends JpaRepository<DbNotification, UUID> {

  int MAX_IN_CLAUSE_PARAMS = 1_000;

  @Override
  @Deprecated
  @Nonnull
  @EntityGraph("graph.Notification")
  List<DbNotification> findAllById(Iterable<UUID> notificationIds);

  @Nonnull
  default ImmutableMap<UUID, DbNotification> findByIds(final Set<UUID> ids) {
    // An empty set returns an empty map without running any query.
    if (ids.isEmpty()) {
      return ImmutableMap.of();
    }

    final List<DbNotification> notifications = new ArrayList<>();
    // For example, 2,500 ids become chunks of 1,000, 1,000 and 500, which means three queries.
    Iterators.partition(ids.iterator(), MAX_IN_CLAUSE_PARAMS)
      .forEachRemaining(
          batchOfIds ->
            notifications.addAll(findAllById(batchOfIds)));

    // Ids with no stored row are simply absent from the map.
    return notifications.stream()
        .collect(
            ImmutableMap.toImmutableMap(DbNotification::getId, Functions.identity()));
  }
}
