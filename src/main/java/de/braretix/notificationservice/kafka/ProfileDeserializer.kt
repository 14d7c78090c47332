/*
 * Turns Kafka record bytes into Profile objects with a Jackson mapper built once per instance.
 * ProfileId values and map keys are read from strings as Long numbers, and JSON properties that
 * Profile lacks are ignored.
 */
package de.braretix.notificationservice.kafka

import de.braretix.notificationservice.model.Profile
import de.braretix.notificationservice.persistence.model.ProfileId
import de.braretix.notificationservice.util.toKeyDeserializer
import java.io.IOException
import org.apache.kafka.common.serialization.Deserializer
import tools.jackson.databind.DeserializationFeature
import tools.jackson.databind.json.JsonMapper
import tools.jackson.databind.module.SimpleModule

class ProfileDeserializer : Deserializer<Profile> {

    private val objectMapper: JsonMapper

    init {
        val builder = JsonMapper.builder()

        val module = SimpleModule()
        val deserializer = { stringValue: String -> parseProfileId(stringValue) }
        module.addDeserializer(ProfileId::class.java, ProfileIdDeserializer(deserializer))
        module.addKeyDeserializer(ProfileId::class.java, deserializer.toKeyDeserializer())
        this.objectMapper = builder
            .addModule(module)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .build()
    }

    /**
     * A null payload yields null rather than an error, and an IOException is rethrown as
     * IllegalStateException.
     */
    override fun deserialize(topic: String?, data: ByteArray?): Profile? {
        return try {
            if (data != null) deserialize(data) else null
        } catch (e: IOException) {
            throw IllegalStateException("Failed to deserialize Profile", e)
        }
    }

    private fun deserialize(data: ByteArray): Profile = objectMapper.readValue(data, Profile::class.java)

    private companion object {
        // For example "42" becomes ProfileId(42), while non-numeric text makes toLong throw
        // NumberFormatException.
        fun parseProfileId(stringValue: String) = ProfileId(stringValue.toLong())
    }
}
