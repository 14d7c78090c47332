/*
 * Writes a TenantId as one JSON string; the injected toJson function alone decides the text,
 * keeping this class free of TenantId's internals.
 */
package de.braretix.notificationservice

import de.braretix.notificationservice.model.TenantId
import tools.jackson.core.JsonGenerator
import tools.jackson.databind.SerializationContext
import tools.jackson.databind.ValueSerializer

class TenantIdSerializer(
    private val toJson: (TenantId) -> String,
) : ValueSerializer<TenantId>() {

    override fun serialize(value: TenantId, gen: JsonGenerator, serializers: SerializationContext) {
        gen.writeString(value.let(toJson))
    }
}
