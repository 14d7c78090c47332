/*
 * Holds the mail cron expression bound from configuration and calls registered callbacks when it
 * changes.
 */
package de.braretix.notificationservice.business

import java.util.ArrayList

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.Configuration

@ConfigurationProperties(
    prefix = "just.notification",
)
@Configuration
class NotificationConfigProperties {

    var mailCron: String? = null
        set(expression) {
            // Listeners run only on an actual change, so assigning the same expression again
            // triggers nothing; they run in the order they were added.
            if (field != expression) {
                field = expression
                mailCronListeners.forEach { it.run() }
            }
        }

    private val mailCronListeners: MutableList<Runnable> = ArrayList()

    fun addMailCronListener(listener: Runnable) {
        mailCronListeners.add(listener)
    }

}
