package de.braretix.notificationservice.mobile.service

import de.braretix.notificationservice.mobile.persistence.DeletedDeliveryStatusForSyncRepository
import org.slf4j.LoggerFactory
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.time.Clock
import java.util.concurrent.TimeUnit

/**
 * One of the tasks of the mobile sync service is to provide the mobile clients with information about removed
 * notifications / delivery statuses. These deletions are kept in the [DeletedDeliveryStatusForSyncRepository].
 *
 * The mobile clients only ask for deletions younger than [MobileSyncService.CHANGES_MAX_AGE]. This class
 * ensures that older entries don't stay in the database forever.
 */
@Service
class DeletedDeliveryStatusForSyncCleanupService {
    companion object {
        private val LOG = LoggerFactory.getLogger(DeletedDeliveryStatusForSyncCleanupService::class.java)
    }

    /**
     * Runs every 24 hours, first run two hours after startup. The fixed rate is counted from each
     * run's start, not its end.
     */
    @Scheduled(
        fixedRate = 24L,
        initialDelay = 2L,
        timeUnit = TimeUnit.HOURS,
    )
    /**
     * The bulk delete and the count it returns come from one transaction, so a run removes all
     * matching entries or none.
     */
    @Transactional
    fun cleanObsoleteEntries() {
        // Clients never ask for deletions older than CHANGES_MAX_AGE, so anything created before
        // this cutoff can no longer be requested.
        val deleteBeforeDate = clock.instant()
            .minus(MobileSyncService.CHANGES_MAX_AGE)

        LOG.info("Start deleting deleted delivery status entries from before $deleteBeforeDate")

        // Strictly less than: an entry created exactly at the cutoff survives until the next run.
        val deletedCount = deletedDeliveryStatusForSyncRepository.deleteByCreatedAtLessThan(
            before = deleteBeforeDate,
        )

        LOG.info("Deleted $deletedCount deleted delivery status entries")
    }

    constructor(
        deletedDeliveryStatusForSyncRepository: DeletedDeliveryStatusForSyncRepository,
        clock: Clock,
    ) {
        this.deletedDeliveryStatusForSyncRepository = deletedDeliveryStatusForSyncRepository
        this.clock = clock
    }

    private val deletedDeliveryStatusForSyncRepository: DeletedDeliveryStatusForSyncRepository
    private val clock: Clock
}
