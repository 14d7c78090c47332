/*
 * Filters a polled batch down to the records whose key and value were read. Each dropped record is
 * logged with its topic, partition and offset, so the rest of the batch can still be processed.
 */
package de.braretix.notificationservice.util

import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.springframework.core.log.LogAccessor
import org.springframework.kafka.support.serializer.SerializationUtils

/**
 * Passed into both header lookups and also used for the skip message.
 */
private val LOG = LogAccessor("de.braretix.notificationservice.util.KafkaUtil")

/**
 * Drops the records whose key or value the ErrorHandlingDeserializer could not read, logging each.
 */
fun <K, V> ConsumerRecords<K, V>.filterAndLogDeserializationErrors(): List<ConsumerRecord<K, V>> =
    filter { record ->
        val error = SerializationUtils.getExceptionFromHeader(record, SerializationUtils.KEY_DESERIALIZER_EXCEPTION_HEADER, LOG)
            ?: SerializationUtils.getExceptionFromHeader(record, SerializationUtils.VALUE_DESERIALIZER_EXCEPTION_HEADER, LOG)
        // The key header is checked first, so if both key and value failed, only the key's
        // exception is logged.
        if (error != null) {
            LOG.error(error) { "Skipping record ${record.topic()}-${record.partition()}@${record.offset()} that could not be deserialized" }
        }
        error == null
    }
