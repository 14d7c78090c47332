/*
 * Provides the task scheduler bean that the notification mail job is scheduled on, as a dedicated
 * scheduler with one thread.
 */
package de.braretix.notificationservice;

import javax.annotation.Nonnull;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@SuppressWarnings("WeakerAccess")
@Configuration
public class NotificationServiceConfiguration {
    @Bean
    @Nonnull
    public TaskScheduler notificationMailJobTaskScheduler() {
        final ThreadPoolTaskScheduler defaultManagedTaskScheduler = new ThreadPoolTaskScheduler();
        // With one thread, tasks on this scheduler run one at a time, so runs of the mail job
        // never overlap.
        defaultManagedTaskScheduler.setPoolSize(1);
        return defaultManagedTaskScheduler;
    }
}
