package de.braretix.notificationservice.kafka;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.admin.NewTopic;
import org.springframework.boot.kafka.autoconfigure.KafkaProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.kafka.core.KafkaAdmin;

/**
 * Configuration for Kafka topic provisioning.
 */
@Configuration
@Profile("!test")
@ParametersAreNonnullByDefault
public class KafkaTopicConfiguration {

  /** Seven days in milliseconds, used for topic retention and segment time. */
  private static final String SEVEN_DAYS_IN_MS = "604800000";

  /**
   * Factory for Kafka Admin interface, which manages topics.
   *
   * @param kafkaProperties containing access data to Kafka.
   * @return a {@link KafkaAdmin} instance.
   */
  @Bean
  public @Nonnull KafkaAdmin admin(final KafkaProperties kafkaProperties) {
    // Consumer properties give the admin client the same bootstrap servers and client settings the
    // consumers use.
    final Map<String, Object> configs =
        kafkaProperties.buildConsumerProperties();
    final KafkaAdmin kafkaAdmin = new KafkaAdmin(configs);
    // Startup fails when no broker is reachable, instead of running on without the topic.
    kafkaAdmin.setFatalIfBrokerNotAvailable(true);

    return kafkaAdmin;
  }

  /**
   * Creates a Kafka topic, if needed.
   *
   * @return A {@link NewTopic} instance.
   */

  @Bean
  public @Nonnull NewTopic notificationDispatchTopic() {
    // Five partitions, replication factor 1: each partition has a single copy.
    final NewTopic dispatchTopic = new NewTopic("just.notification.dispatch", 5, (short) 1);

    // 604800000 ms = 7 × 24 × 3600 × 1000, so log segments roll at least weekly.
    dispatchTopic.configs(
        ImmutableMap.of(
            "delete.retention.ms", SEVEN_DAYS_IN_MS,
            "segment.ms", SEVEN_DAYS_IN_MS,
            "cleanup.policy", "delete"));

    return dispatchTopic;
  }
}
