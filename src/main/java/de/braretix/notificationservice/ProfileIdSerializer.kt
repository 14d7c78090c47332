/*
 * Writes a ProfileId as one JSON string built by the injected toJson function, so the text form is
 * chosen by whoever constructs this serializer.
 */
package de.braretix.notificationservice

import de.braretix.notificationservice.persistence.model.ProfileId
import tools.jackson.core.JsonGenerator
import tools.jackson.databind.SerializationContext
import tools.jackson.databind.ValueSerializer

class ProfileIdSerializer(
    private val toJson: (ProfileId) -> String,
) : ValueSerializer<ProfileId>() {

    override fun serialize(value: ProfileId, gen: JsonGenerator, serializers: SerializationContext) {
        gen.writeString(value.let(toJson))
    }
}
