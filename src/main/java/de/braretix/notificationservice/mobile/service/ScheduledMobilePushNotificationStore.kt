/*
 * Holds scheduled push notifications in memory, keyed by id and guarded by a read-write lock.
 * saveAll and deleteAll take the write lock, and findDue takes the read lock. findDue returns the
 * notifications whose time is at or before the given instant.
 */
package de.braretix.notificationservice.mobile.service

import de.braretix.notificationservice.mobile.model.ScheduledMobilePushNotification

import java.time.Instant
import java.util.concurrent.locks.ReentrantReadWriteLock

import kotlin.concurrent.read
import kotlin.concurrent.write

class ScheduledMobilePushNotificationStore {
    private val scheduledStore: MutableMap<ScheduledMobilePushNotification.Id, ScheduledMobilePushNotification> = mutableMapOf()
    private val lock = ReentrantReadWriteLock()

    fun findDue(now: Instant): Sequence<ScheduledMobilePushNotification> =
        lock.read {
            // The filter runs lazily after the lock is released, over a copied list, so later
            // saves or deletes do not change a sequence already returned.
            findAll().filter { it.scheduledTime <= now }
        }

    fun saveAll(scheduledPushNotifications: List<ScheduledMobilePushNotification>) {
        // An empty list returns without taking the write lock.
        if (scheduledPushNotifications.isEmpty()) {
            return
        }

        lock.write {
            // Saving an id that is already stored replaces it. If one list holds the same id
            // twice, the later entry wins.
            scheduledPushNotifications.forEach(::save)
        }
    }

    fun deleteAll(ids: List<ScheduledMobilePushNotification.Id>) {
        if (ids.isEmpty()) {
            return
        }

        lock.write {
            // Ids that are not stored are ignored.
            ids.forEach(::delete)
        }
    }

    // snapshot of the values so the sequence stays valid outside the lock
    private fun findAll() = scheduledStore.values.toList().asSequence()

    /**
     * Neither save nor delete locks anything itself, so both are only called from inside the write
     * lock.
     */
    private fun save(scheduledPushNotification: ScheduledMobilePushNotification) {
        scheduledStore[scheduledPushNotification.id] = scheduledPushNotification
    }

    private fun delete(id: ScheduledMobilePushNotification.Id) {
        scheduledStore.remove(id)
    }
}
