/*
 * Serves one fixed configuration object at GET /api/configuration/, built when the controller is
 * constructed from the maxRandomRefreshWaitInMs property, which defaults to 20000 when unset.
 */
package de.braretix.notificationservice.controller

import de.braretix.notificationservice.model.Configuration
import org.springframework.beans.factory.annotation.Value
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/configuration")
class ConfigurationController(@param:Value("\${service.maxRandomRefreshWaitInMs:20000}") private val maxRandomRefreshWaitInMs: Int) {
    /**
     * Created once, so the same instance is returned on every request.
     */
    private val configuration: Configuration = Configuration(maxRandomRefreshWaitInMs)

    @get:GetMapping("/")
    val config: Configuration
        get() = configuration
}
