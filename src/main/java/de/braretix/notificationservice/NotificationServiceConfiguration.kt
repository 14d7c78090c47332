/*
 * Enables Spring scheduling and gives mail jobs a single-thread scheduler. Locale resolution comes
 * from the Accept-Language header, limited to German and English. The top-level
 * mobilePushEncryption value is registered as a bean so it can be injected. The configuration also
 * plugs an argument resolver and a String-to-MobileSyncToken converter into Spring MVC.
 */
package de.braretix.notificationservice

import de.braretix.notificationservice.config.AuthorizationContextResolver
import de.braretix.notificationservice.mobile.model.MobileSyncToken
import de.braretix.notificationservice.util.MobilePushEncryption
import de.braretix.notificationservice.util.mobilePushEncryption
import java.util.Locale
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.format.FormatterRegistry
import org.springframework.scheduling.TaskScheduler
import org.springframework.scheduling.annotation.EnableScheduling
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler
import org.springframework.web.method.support.HandlerMethodArgumentResolver
import org.springframework.web.servlet.LocaleResolver
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer
import org.springframework.web.servlet.i18n.AcceptHeaderLocaleResolver

@Configuration
@EnableScheduling
class NotificationServiceConfiguration : WebMvcConfigurer {
    @Bean
    fun notificationMailJobTaskScheduler(): TaskScheduler =
        ThreadPoolTaskScheduler().apply {
            // With one thread, mail jobs never overlap one another.
            poolSize = 1
        }

    @Bean
    fun localeResolver(): LocaleResolver =
        AcceptHeaderLocaleResolver().apply {
            // Only German and English take part in matching the Accept-Language header.
            setSupportedLocales(listOf(Locale.GERMAN, Locale.ENGLISH))
        }

    @Bean
    fun mobilePushEncryption(): MobilePushEncryption = mobilePushEncryption

    override fun addArgumentResolvers(resolvers: MutableList<HandlerMethodArgumentResolver>) {
        // The argument resolver is built from localeResolver(), so it follows the same
        // German/English header rules as the rest of MVC.
        resolvers.add(AuthorizationContextResolver(localeResolver()))
    }

    /**
     * Sync tokens arrive as request parameters in their text form.
     */
    override fun addFormatters(registry: FormatterRegistry) {
        // If fromTokenString throws on a malformed token, the argument cannot be bound and the
        // request fails before reaching the handler.
        registry.addConverter(String::class.java, MobileSyncToken::class.java) { MobileSyncToken.fromTokenString(it) }
    }

    companion object {
        /**
         * The locale of a request whose locale cannot be resolved.
         */
        val DEFAULT_LOCALE: Locale = Locale.GERMAN
    }
}
