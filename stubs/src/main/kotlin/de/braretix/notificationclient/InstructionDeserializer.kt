// Stand-in for the maker's notification client library (not served by any registry), written from
// the service's calls: reads instructions from their JSON.
package de.braretix.notificationclient

import de.braretix.notificationclient.model.Instruction
import org.apache.kafka.common.serialization.Deserializer
import tools.jackson.databind.DeserializationFeature
import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.KotlinModule

class InstructionDeserializer : Deserializer<Instruction> {
    private val mapper = JsonMapper.builder()
        .addModule(KotlinModule.Builder().build())
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .build()

    /** A null payload (a tombstone) gives no instruction; unreadable JSON throws. */
    override fun deserialize(topic: String?, data: ByteArray?): Instruction? =
        data?.let { mapper.readValue(it, Instruction::class.java) }
}
