/*
 * Turns batches of Profile records from the just.persons topic into ProfileUpdateEvents on the
 * Spring event bus, one per non-null value.
 */
package de.braretix.notificationservice.kafka

import de.braretix.notificationservice.model.Profile
import de.braretix.notificationservice.model.event.ProfileUpdateEvent
import de.braretix.notificationservice.util.filterAndLogDeserializationErrors
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.springframework.context.ApplicationEventPublisher
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.stereotype.Component

@Component
class ProfileKafkaConsumer(
  private val applicationEventPublisher: ApplicationEventPublisher,
) {
  /**
   * With idIsGroup false, profileConsumer names only the listener container, not the consumer
   * group.
   */
  @KafkaListener(
    containerFactory = "profileListenerContainerFactory",
    id = "profileConsumer",
    topics = ["just.persons"],
    idIsGroup = false,
  )
  fun listen(records: ConsumerRecords<String, Profile>) {
    // Null values are dropped, and events are published in batch order with this consumer as their
    // source.
    records.filterAndLogDeserializationErrors()
      .mapNotNull { it.value() }
      .map { ProfileUpdateEvent(this, it) }
      .forEach { applicationEventPublisher.publishEvent(it) }
  }
}
