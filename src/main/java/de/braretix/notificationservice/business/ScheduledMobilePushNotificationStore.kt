/*
 * Holds scheduled push notifications in memory by id behind a read-write lock, with batch writes
 * and a read query for notifications due at a given instant.
 */
package de.braretix.notificationservice.business

import de.braretix.notificationservice.model.ScheduledMobilePushNotification

import java.time.Instant
import java.util.LinkedHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock

import kotlin.concurrent.read
import kotlin.concurrent.write

class ScheduledMobilePushNotificationStore {
    private val scheduledStore: MutableMap<ScheduledMobilePushNotification.Id, ScheduledMobilePushNotification> = LinkedHashMap()
    private val lock = ReentrantReadWriteLock()

    /**
     * The returned sequence filters lazily after the lock is released, but only over the snapshot
     * list that findAll copies.
     */
    fun findDue(now: Instant) = lock.read {
        this.findAll().filter { it.scheduledTime <= now }
    }

    fun saveAll(scheduledPushNotifications: List<ScheduledMobilePushNotification>) {
        if (scheduledPushNotifications.isEmpty()) {
            return
        }
        lock.write {
            // A notification whose id is already stored replaces the old entry.
            scheduledPushNotifications.forEach(::save)
        }
    }

    fun deleteAll(ids: List<ScheduledMobilePushNotification.Id>) {
        if (ids.isEmpty()) {
            return
        }
        lock.write {
            ids.forEach(::delete)
        }
    }

    private fun findAll(): Sequence<ScheduledMobilePushNotification> {
        return scheduledStore.values.toList().asSequence()
    }

    /**
     * Callers must hold the write lock.
     */
    private fun save(scheduledPushNotification: ScheduledMobilePushNotification) {
        scheduledStore[scheduledPushNotification.id] = scheduledPushNotification
    }

    /**
     * Ids that are not present are ignored.
     */
    private fun delete(id: ScheduledMobilePushNotification.Id) {
        scheduledStore.remove(id)
    }
}
