/*
 * Reads a JSON string into a MobileSyncToken through the injected fromJson function.
 */
package de.braretix.notificationservice

import de.braretix.notificationservice.mobile.model.MobileSyncToken
import tools.jackson.core.JsonParser
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.ValueDeserializer

class MobileSyncTokenDeserializer(
    private val fromJson: (String) -> MobileSyncToken,
) : ValueDeserializer<MobileSyncToken>() {

    /**
     * Hands the current token's text to fromJson unchanged, so any checks on that text belong to
     * that function.
     */
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext) =
        p.string.let(fromJson)
}
