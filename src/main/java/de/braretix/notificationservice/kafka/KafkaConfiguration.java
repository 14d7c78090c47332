/*
 * Builds the Kafka beans: one string producer wrapped in a KafkaCleaningProducer, mobile and
 * browser push producers that share it, and two batch listener container factories for user group
 * member and notification records. All producers and consumers connect to the same bootstrap
 * servers. Both factories start from a common consumer config and add their own group id and
 * deserializers. DependsOn makes Spring create this class only after the bean named liquibase.
 */
package de.braretix.notificationservice.kafka;

import de.braretix.browserpushclient.BrowserPushKafkaProducer;
import de.braretix.browserpushclient.BrowserPushProducer;
import de.braretix.mobilepush.PushNotificationKafkaProducer;
import de.braretix.mobilepush.PushNotificationProducer;
import de.braretix.notificationclient.NotificationDeserializer;
import de.braretix.notificationclient.model.Notification;
import de.braretix.toolbox.kafka.client.KafkaCleaningProducer;
import de.braretix.toolbox.kafka.client.KafkaCleaningProducerImpl;

import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.support.serializer.ErrorHandlingDeserializer;

/**
 * Configuration of Kafka producer and consumer
 */
@Configuration()
@DependsOn({"liquibase"})
@ParametersAreNonnullByDefault
public class KafkaConfiguration
{
	// Shared by the producer, the cleaning consumers and both listener factories.
	@Value("${kafka.bootstrapServers:}")
	private String _bootstrapServers;

	@Bean(destroyMethod = "close")
	@Nonnull
	public KafkaCleaningProducer<String, String> kafkaCleaningProducer()
	{
		final Properties props = new Properties();
		props.put("bootstrap.servers", _bootstrapServers);
		// Waits for all in-sync replicas to acknowledge and never retries a failed send. Batches
		// up to 16384 bytes per partition, waits 1 ms to fill a batch, and buffers at most
		// 33554432 bytes (32 MiB) of unsent records.
		props.put("acks", "all");
		props.put("retries", 0);
		props.put("batch.size", 16384);
		props.put("linger.ms", 1);
		props.put("buffer.memory", 33554432);

		final KafkaProducer<String, String> delegate = new KafkaProducer<String, String>(props,
				new StringSerializer(), new StringSerializer())
		{
			// A plain close() call waits at most one minute (60000 ms) for pending sends before
			// shutting down.
			@Override
			public void close()
			{
				super.close(Duration.ofMillis(TimeUnit.MINUTES.toMillis(1)));
			}
		};

		// The cleaning producer gets a method reference it calls with a TopicPartition to obtain a
		// consumer.
		return new KafkaCleaningProducerImpl(delegate, this::createCleaningConsumer);
	}

	@Nonnull
	private Consumer<String, ?> createCleaningConsumer(final TopicPartition tp)
	{
		final Properties props = new Properties();
		props.put("bootstrap.servers", _bootstrapServers);
		props.put("enable.auto.commit", "false");
		props.put("auto.offset.reset", "earliest");
		props.put("max.poll.records", 100);
		return KafkaCleaningProducerImpl.createStringConsumer(tp, props);
	}

	@Bean
	@Nonnull
	public static PushNotificationProducer pushNotificationKafkaProducer(
			final KafkaCleaningProducer<String, String> kafkaProducer)
	{
		return new PushNotificationKafkaProducer(kafkaProducer);
	}

	@Bean
	@Nonnull
	public static BrowserPushProducer browserPushProducer(
			final KafkaCleaningProducer<String, String> kafkaProducer)
	{
		return new BrowserPushKafkaProducer(kafkaProducer);
	}

	@Nonnull
	private Properties defaultConsumerConfig()
	{
		final Properties config = new Properties();
		config.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, _bootstrapServers);
		config.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
		config.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
		// ErrorHandlingDeserializer delegates to the classes set under its KEY_DESERIALIZER_CLASS
		// and VALUE_DESERIALIZER_CLASS keys. It passes their failures to the container instead of
		// letting them throw from poll.
		config.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG,
				ErrorHandlingDeserializer.class);
		config.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG,
				ErrorHandlingDeserializer.class);
		config.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, 100);
		return config;
	}

	@Bean
	@Nonnull
	public ConcurrentKafkaListenerContainerFactory<String, String> userGroupMemberListenerContainerFactory()
	{
		final ConcurrentKafkaListenerContainerFactory<String, String> containerFactory = new ConcurrentKafkaListenerContainerFactory<>();
		final Properties consumerConfig = defaultConsumerConfig();
		consumerConfig.put(ConsumerConfig.GROUP_ID_CONFIG,
				"just.notificationservice.userGroupMemberConsumer");
		consumerConfig.put(ErrorHandlingDeserializer.KEY_DESERIALIZER_CLASS,
				StringDeserializer.class);
		consumerConfig.put(ErrorHandlingDeserializer.VALUE_DESERIALIZER_CLASS,
				StringDeserializer.class);
		containerFactory.setConsumerFactory(new DefaultKafkaConsumerFactory(
				consumerConfig));
		// Listeners receive each poll's records as one list, at most 100 per poll from the default
		// config.
		containerFactory.setBatchListener(true);
		return containerFactory;
	}

	@Bean
	@Nonnull
	public ConcurrentKafkaListenerContainerFactory<String, Notification> notificationListenerContainerFactory()
	{
		final ConcurrentKafkaListenerContainerFactory<String, Notification> containerFactory = new ConcurrentKafkaListenerContainerFactory<>();
		final Properties consumerConfig = defaultConsumerConfig();
		// A distinct group id keeps this consumer's committed offsets independent of the user
		// group member consumer. Values are decoded into Notification by NotificationDeserializer.
		consumerConfig.put(ConsumerConfig.GROUP_ID_CONFIG,
				"just.notificationservice.notificationConsumer");
		consumerConfig.put(ErrorHandlingDeserializer.KEY_DESERIALIZER_CLASS,
				StringDeserializer.class);
		consumerConfig.put(ErrorHandlingDeserializer.VALUE_DESERIALIZER_CLASS,
				NotificationDeserializer.class);
		containerFactory.setConsumerFactory(new DefaultKafkaConsumerFactory(
				consumerConfig));
		containerFactory.setBatchListener(true);
		return containerFactory;
	}
}
