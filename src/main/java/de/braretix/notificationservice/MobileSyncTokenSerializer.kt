/*
 * Writes a MobileSyncToken as one JSON string whose text comes from the injected toJson function;
 * MobileSyncTokenDeserializer reads such strings back through its own fromJson.
 */
package de.braretix.notificationservice

import de.braretix.notificationservice.mobile.model.MobileSyncToken
import tools.jackson.core.JsonGenerator
import tools.jackson.databind.SerializationContext
import tools.jackson.databind.ValueSerializer

class MobileSyncTokenSerializer(
    private val toJson: (MobileSyncToken) -> String,
) : ValueSerializer<MobileSyncToken>() {

    override fun serialize(value: MobileSyncToken, gen: JsonGenerator, serializers: SerializationContext) {
        gen.writeString(value.let(toJson))
    }
}
