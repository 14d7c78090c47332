/*
 * Builds the service's Kafka clients from Spring Boot's Kafka properties. It creates one string
 * producer bean wrapped in KafkaCleaningProducerImpl, with a factory for per-partition consumers,
 * and three batch listener container factories for user group members, instructions and profiles.
 * The three factories share defaultKafkaListenerContainerFactory and defaultConsumerConfig and
 * differ only in group id and delegate deserializers. Every consumer configured here disables auto
 * commit, starts from the earliest offset when none is committed, and polls at most 100 records.
 */
package de.braretix.notificationservice.kafka

import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.kafka.client.KafkaCleaningProducerImpl
import de.braretix.notificationclient.InstructionDeserializer
import de.braretix.notificationclient.model.Instruction
import de.braretix.notificationservice.model.Profile
import java.time.Duration
import java.util.Properties
import org.apache.kafka.clients.consumer.Consumer
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.ConsumerConfig.AUTO_OFFSET_RESET_CONFIG
import org.apache.kafka.clients.consumer.ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG
import org.apache.kafka.clients.consumer.ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG
import org.apache.kafka.clients.consumer.ConsumerConfig.MAX_POLL_RECORDS_CONFIG
import org.apache.kafka.clients.consumer.ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.Deserializer
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer
import org.springframework.boot.kafka.autoconfigure.KafkaProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.DependsOn
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory
import org.springframework.kafka.core.DefaultKafkaConsumerFactory
import org.springframework.kafka.listener.DefaultErrorHandler
import org.springframework.kafka.support.serializer.ErrorHandlingDeserializer
import org.springframework.util.backoff.ExponentialBackOff

/**
 * DependsOn makes Spring create the bean named liquibase before this configuration and the
 * producer and listener factories it declares.
 */
@Configuration
@DependsOn("liquibase")
class KafkaConfiguration(
    private val kafkaProperties: KafkaProperties
) {
    @Bean(destroyMethod = "close")
    fun kafkaCleaningProducer(): KafkaCleaningProducer<String, String> {
        // Settings put after putAll override same-named Boot producer properties: acks=all waits
        // for every in-sync replica, retries 0 sends each record once, and buffer.memory is 32
        // MiB.
        val props = Properties().apply {
            putAll(kafkaProperties.buildProducerProperties())
            put("acks", "all")
            put("retries", 0)
            put("batch.size", 16384)
            put("linger.ms", 1)
            put("buffer.memory", 33554432)
        }

        // The method reference lets KafkaCleaningProducerImpl obtain a consumer for a given topic
        // partition on demand.
        return KafkaCleaningProducerImpl(ClosingKafkaProducerWithTimeout(props), this::createCleaningConsumer)
    }

    /**
     * Applies the same commit, reset and poll-size overrides as the listener consumers, but sets
     * no group id or ErrorHandlingDeserializer here.
     */
    private fun createCleaningConsumer(tp: TopicPartition): Consumer<String, *> {
        val props = Properties().apply {
            putAll(kafkaProperties.buildConsumerProperties())
            put(ENABLE_AUTO_COMMIT_CONFIG, "false")
            put(AUTO_OFFSET_RESET_CONFIG, "earliest")
            put(MAX_POLL_RECORDS_CONFIG, 100)
        }

        return KafkaCleaningProducerImpl.createStringConsumer(tp, props)
    }

    @Bean
    fun userGroupMemberListenerContainerFactory(): ConcurrentKafkaListenerContainerFactory<String, String> =
        defaultKafkaListenerContainerFactory(
            "just.notificationservice.userGroupMemberConsumer",
            StringDeserializer::class.java,
            StringDeserializer::class.java,
        )

    @Bean
    fun instructionListenerContainerFactory(): ConcurrentKafkaListenerContainerFactory<String, Instruction> =
        defaultKafkaListenerContainerFactory(
            "just.notificationservice.instructionConsumer",
            StringDeserializer::class.java,
            InstructionDeserializer::class.java,
        )

    @Bean
    fun profileListenerContainerFactory(): ConcurrentKafkaListenerContainerFactory<String, Profile> =
        defaultKafkaListenerContainerFactory(
            "just.notificationservice.profileConsumer",
            StringDeserializer::class.java,
            ProfileDeserializer::class.java,
        )

    /**
     * Only the group id and delegate deserializer classes vary per bean, and batch mode hands each
     * listener a whole ConsumerRecords poll.
     */
    private fun <K : Any, V : Any> defaultKafkaListenerContainerFactory(
        groupId: String,
        keyDeserializerClass: Class<out Deserializer<K>>,
        valueDeserializerClass: Class<out Deserializer<V>>,
    ): ConcurrentKafkaListenerContainerFactory<K, V> = ConcurrentKafkaListenerContainerFactory<K, V>().also {
        val exponentialBackOff = ExponentialBackOff()
        // Caps back-off retries of a failing batch at one hour elapsed; after that
        // DefaultErrorHandler stops retrying and passes the record to its recoverer, which by
        // default logs and skips it.
        exponentialBackOff.maxElapsedTime = Duration.ofHours(1).toMillis()
        // Properties is a map of Any to Any, so it is cast to the String-keyed map
        // DefaultKafkaConsumerFactory takes.
        it.setConsumerFactory(
            DefaultKafkaConsumerFactory(
                defaultConsumerConfig(
                    groupId,
                    keyDeserializerClass,
                    valueDeserializerClass,
                ) as MutableMap<String, Any>
            )
        )
        it.setBatchListener(true)
        it.setCommonErrorHandler(DefaultErrorHandler(exponentialBackOff))
    }

    private fun <K : Any, V : Any> defaultConsumerConfig(
        groupId: String,
        keyDeserializerClass: Class<out Deserializer<K>>,
        valueDeserializerClass: Class<out Deserializer<V>>,
    ): Properties =
        Properties().apply {
            putAll(kafkaProperties.buildConsumerProperties())
            put(ENABLE_AUTO_COMMIT_CONFIG, "false")
            put(AUTO_OFFSET_RESET_CONFIG, "earliest")
            // Key and value deserializers from the configuration are replaced by ErrorHandlingDeserializer,
            // which wraps the delegate classes set below
            put(KEY_DESERIALIZER_CLASS_CONFIG, ErrorHandlingDeserializer::class.java)
            put(VALUE_DESERIALIZER_CLASS_CONFIG, ErrorHandlingDeserializer::class.java)
            put(MAX_POLL_RECORDS_CONFIG, 100)
            put(ConsumerConfig.GROUP_ID_CONFIG, groupId)
            // The wrapper reads these keys to find the real deserializers, so a record that fails
            // to deserialize reaches the error handler instead of failing every poll.
            put(ErrorHandlingDeserializer.KEY_DESERIALIZER_CLASS, keyDeserializerClass)
            put(ErrorHandlingDeserializer.VALUE_DESERIALIZER_CLASS, valueDeserializerClass)
        }

    /**
     * KafkaProducer.close() without an argument can block indefinitely while pending sends finish;
     * this override bounds that wait to one minute.
     */
    class ClosingKafkaProducerWithTimeout(props: Properties) :
        KafkaProducer<String, String>(props, StringSerializer(), StringSerializer()) {

        override fun close() {
            super.close(Duration.ofMinutes(1L))
        }
    }
}
