/*
 * Lets a Spring TaskScheduler run a Runnable periodically through the private trigger below. The
 * trigger computes each next start from the last scheduled start and the last completion.
 */
package de.braretix.notificationservice.util

import org.springframework.scheduling.TaskScheduler
import org.springframework.scheduling.Trigger
import org.springframework.scheduling.TriggerContext
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ScheduledFuture

/**
 * checkNotNull turns a null from schedule into an IllegalStateException.
 */
fun TaskScheduler.scheduleAtFixedRateAndSkipMissed(
    period: Duration,
    task: Runnable,
): ScheduledFuture<*> = checkNotNull(schedule(task, PeriodicAndSkipMissedTrigger(period)))

// Fixed-rate trigger that starts right after completion instead of catching up when a run took longer than the period.
private data class PeriodicAndSkipMissedTrigger(val period: Long) : Trigger {
    constructor(period: Duration) : this(period.toMillis())

    override fun nextExecution(triggerContext: TriggerContext): Instant? {
        val scheduled = triggerContext.lastScheduledExecution()
        val lastCompletion = triggerContext.lastCompletion()
        return when {
            // With no earlier scheduled run or no recorded completion, the task starts
            // immediately.
            scheduled == null || lastCompletion == null -> Instant.now()
            // For example, with a period of 1000 ms and a run scheduled at 0, completing at 400
            // gives next start 1000. Completing at 1500 gives 1500, so the slot at 1000 is
            // dropped.
            scheduled.plusMillis(period).isAfter(lastCompletion) -> scheduled.plusMillis(period)
            else -> lastCompletion
        }
    }
}
