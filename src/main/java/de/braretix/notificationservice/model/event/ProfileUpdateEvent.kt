package de.braretix.notificationservice.model.event

import de.braretix.notificationservice.model.Profile
import org.springframework.context.ApplicationEvent

/**
 * A profile as read from the profile topic.
 */
class ProfileUpdateEvent(source: Any, val profile: Profile) : ApplicationEvent(source)
