/*
 * Holds one client setting, which Jackson builds from JSON through the annotated constructor.
 */
package de.braretix.notificationservice.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class Configuration @JsonCreator constructor(
    @JsonProperty("maxRandomRefreshWaitInMs")
    val maxRandomRefreshWaitInMs: Int
)
