package de.braretix.notificationservice

import de.braretix.notificationservice.mobile.model.MobileSyncToken
import de.braretix.notificationservice.model.TenantId
import de.braretix.notificationservice.persistence.model.ProfileId
import de.braretix.notificationservice.util.addDeserializer
import org.springframework.boot.jackson.autoconfigure.JsonMapperBuilderCustomizer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import tools.jackson.databind.cfg.DateTimeFeature
import tools.jackson.databind.module.SimpleModule
import tools.jackson.module.kotlin.KotlinFeature
import tools.jackson.module.kotlin.KotlinModule

@Configuration
class RestConfiguration {

    /**
     * Customizes the JSON mapper that Spring MVC and the web clients use. Java time support is
     * built into Jackson 3. All Kotlin features are off: null stays null for collections, maps
     * and defaulted parameters.
     */
    @Bean
    fun jsonMapperBuilderCustomizer(): JsonMapperBuilderCustomizer =
        JsonMapperBuilderCustomizer { builder ->
            builder.addModules(
                SimpleModule().apply {
                    // ProfileId is written as a JSON string, including as a map key. fromString
                    // must accept every toString output, or values won't round-trip.
                    addSerializer(ProfileId::class.java, ProfileIdSerializer(ProfileId::toString))
                    addDeserializer(ProfileId::fromString)
                    addSerializer(TenantId::class.java, TenantIdSerializer(TenantId::toCanonicalId))
                    addSerializer(MobileSyncToken::class.java, MobileSyncTokenSerializer(MobileSyncToken::toTokenString))
                    addDeserializer(MobileSyncToken::class.java, MobileSyncTokenDeserializer(MobileSyncToken::fromTokenString))
                },
                KotlinModule.Builder()
                    .configure(KotlinFeature.NullToEmptyCollection, false)
                    .configure(KotlinFeature.NullToEmptyMap, false)
                    .configure(KotlinFeature.NullIsSameAsDefault, false)
                    .configure(KotlinFeature.SingletonSupport, false)
                    .configure(KotlinFeature.StrictNullChecks, false)
                    .build()
            )
            // Date timestamps are disabled, so an Instant is written as ISO-8601 text unless
            // @JsonFormat asks for a NUMBER. A numeric input counts as epoch milliseconds, so
            // 1500 reads as 1.5 s after the epoch.
            .disable(
                DateTimeFeature.WRITE_DATES_AS_TIMESTAMPS,
                DateTimeFeature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS,
                DateTimeFeature.READ_DATE_TIMESTAMPS_AS_NANOSECONDS,
            )
        }
}
