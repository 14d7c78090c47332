package de.braretix.notificationservice

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.datatype.jsr310.deser.InstantDeserializer
import com.fasterxml.jackson.datatype.jsr310.ser.InstantSerializer
import com.fasterxml.jackson.module.kotlin.KotlinFeature
import com.fasterxml.jackson.module.kotlin.KotlinModule
import de.braretix.notificationservice.persistence.model.ProfileId
import de.braretix.notificationservice.util.toKeyDeserializer
import java.time.Instant
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder

@Configuration
class RestConfiguration {

    /**
     * Passing modules turns off Spring's automatic module lookup, so Instant needs its own
     * handlers. All Kotlin features are off: null stays null for collections, maps and defaulted
     * parameters.
     */
    @Bean
    fun jackson2ObjectMapperBuilder(): Jackson2ObjectMapperBuilder =
        Jackson2ObjectMapperBuilder()
            .modules(
                SimpleModule().apply {
                    // ProfileId is written as a JSON string, including as a map key. fromString
                    // must accept every toString output, or values won't round-trip.
                    ProfileId::toString.let { serializer ->
                        addSerializer(ProfileId::class.java, object : JsonSerializer<ProfileId>() {
                            override fun serialize(
                                value: ProfileId,
                                gen: JsonGenerator,
                                serializers: SerializerProvider,
                            ) {
                                gen.writeString(serializer(value))
                            }
                        })
                    }
                    ProfileId::fromString.let { deserializer ->
                        addDeserializer(ProfileId::class.java, object : JsonDeserializer<ProfileId>() {
                            override fun deserialize(
                                p: JsonParser,
                                ctxt: DeserializationContext,
                            ): ProfileId =
                                deserializer(p.text)
                        })
                        addKeyDeserializer(ProfileId::class.java, deserializer.toKeyDeserializer())
                    }
                    // Date timestamps are disabled below, so an Instant is written as ISO-8601
                    // text. A numeric input counts as epoch milliseconds, so 1500 reads as 1.5 s
                    // after the epoch.
                    addSerializer(Instant::class.java, InstantSerializer.INSTANCE)
                    addDeserializer(Instant::class.java, InstantDeserializer.INSTANT)
                },
                KotlinModule.Builder()
                    .configure(KotlinFeature.NullToEmptyCollection, false)
                    .configure(KotlinFeature.NullToEmptyMap, false)
                    .configure(KotlinFeature.NullIsSameAsDefault, false)
                    .configure(KotlinFeature.SingletonSupport, false)
                    .configure(KotlinFeature.StrictNullChecks, false)
                    .build()
            )
            .featuresToDisable(
                SerializationFeature.WRITE_DATES_AS_TIMESTAMPS,
                SerializationFeature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS,
                DeserializationFeature.READ_DATE_TIMESTAMPS_AS_NANOSECONDS,
            )
}
