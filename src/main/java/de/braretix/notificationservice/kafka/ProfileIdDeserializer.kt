/*
 * Reads a ProfileId by passing the current JSON token's text to the supplied conversion function.
 */
package de.braretix.notificationservice.kafka

import de.braretix.notificationservice.persistence.model.ProfileId
import tools.jackson.core.JsonParser
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.ValueDeserializer

class ProfileIdDeserializer(private val fromJson: (String) -> ProfileId) : ValueDeserializer<ProfileId>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ProfileId? {
        return fromJson(p.string)
    }
}
