package de.braretix.notificationservice.business

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.Configuration

@ConfigurationProperties(
    prefix = "just.common",
)
@Configuration
class CommonConfigProperties {

    /**
     * Identifies this installation towards the Juno push gateway.
     */
    var installationId: String? = null
}
