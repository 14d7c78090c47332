// Stand-in for the maker's Kafka client library (not served by any registry), written from the
// service's calls; it hands on to kafka-clients.
package de.braretix.kafka.client

import java.util.Properties
import org.apache.kafka.clients.consumer.Consumer
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.Producer
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.StringDeserializer

/**
 * A producer that can also read back a partition through consumers it creates on demand.
 */
interface KafkaCleaningProducer<K, V> : AutoCloseable {
    override fun close()
}

class KafkaCleaningProducerImpl(
    private val producer: Producer<String, String>,
    private val consumerFactory: (TopicPartition) -> Consumer<String, *>,
) : KafkaCleaningProducer<String, String> {

    override fun close() = producer.close()

    companion object {
        /** A string consumer assigned to the one partition. */
        fun createStringConsumer(tp: TopicPartition, props: Properties): Consumer<String, *> =
            KafkaConsumer(props, StringDeserializer(), StringDeserializer()).apply { assign(listOf(tp)) }
    }
}
