package de.braretix.notificationservice

import java.util.Locale
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.scheduling.TaskScheduler
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler
import org.springframework.web.servlet.LocaleResolver
import org.springframework.web.servlet.i18n.AcceptHeaderLocaleResolver

@Configuration
class NotificationServiceConfiguration {
    /**
     * One thread, so mail jobs never run concurrently.
     */
    @Bean
    fun notificationMailJobTaskScheduler(): TaskScheduler =
        ThreadPoolTaskScheduler().apply {
            poolSize = 1
        }

    /**
     * Spring MVC finds this bean by the name localeResolver; Accept-Language is matched against
     * German and English.
     */
    @Bean
    fun localeResolver(): LocaleResolver =
        AcceptHeaderLocaleResolver().apply {
            setSupportedLocales(listOf(Locale.GERMAN, Locale.ENGLISH))
        }
}
