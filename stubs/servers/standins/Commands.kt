// Commands of the local run (README): the sign-in side issuing a token, and a dispatching service
// publishing a record of one's own.
package standins

import de.braretix.jwtfilter.generator.JwtGenerators
import de.braretix.jwtfilter.keys.PublicKeyCache
import java.io.File
import java.time.Duration
import java.util.Base64
import java.util.Optional
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.serialization.StringSerializer

/** token <profile number> <tenant uuid>: a token for `PROFILE,<n>` in the tenant, valid 12 hours. */
object IssueToken {
    @JvmStatic
    fun main(args: Array<String>) {
        val properties = serviceProperties()
        fun key(name: String) = { Optional.of(Base64.getDecoder().decode(properties.getProperty(name))) }
        val generator = JwtGenerators.createEncryptedJwtGenerator(
            PublicKeyCache(key("just.common.jwt.privateKey"), key("just.common.jwt.publicKey"))
        )
        println(generator.generate("PROFILE,${args[0]}", mapOf("tenantId" to args[1]), Duration.ofHours(12)))
    }
}

/** publish <topic> <key> <value | @file>: one record, sent and flushed. */
object Publish {
    @JvmStatic
    fun main(args: Array<String>) {
        quietLogs()
        val value = args[2].let { if (it.startsWith("@")) File(it.substring(1)).readText() else it }
        KafkaProducer(mapOf<String, Any>("bootstrap.servers" to BROKER), StringSerializer(), StringSerializer()).use {
            val metadata = it.send(ProducerRecord(args[0], args[1], value)).get()
            println("published to ${metadata.topic()}-${metadata.partition()}@${metadata.offset()}")
        }
    }
}
