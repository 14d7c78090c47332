// Stand-ins for the servers this service talks to, for a local run (README: "Local run"). Each
// answers from the data it holds; none of them is the real server.
package standins

import com.google.common.hash.Hashing
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsParameters
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Base64
import java.util.Properties
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.serialization.StringSerializer
import ch.qos.logback.classic.Level
import ch.qos.logback.classic.LoggerContext
import java.net.Socket
import kafka.tools.StorageTool
import org.apache.kafka.common.Uuid
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.KotlinModule
import tools.jackson.module.kotlin.readValue

val JSON: JsonMapper = JsonMapper.builder().addModule(KotlinModule.Builder().build()).build()
val RUN = File("stubs/run")
const val BROKER = "localhost:9092"

/** The service's settings that differ per machine: the JWT key pair (written once, then kept). */
val SERVICE_PROPERTIES = File(RUN, "service.properties")

data class Membership(val group: String, val profile: Long) {
    /** The record key on `just.people.userGroupMembers`, which is also the checksum's line. */
    val key get() = "USER_GROUP,$group@PROFILE,$profile"
}

data class PersonProfile(val id: Long, val active: Boolean, val blocked: Boolean, val deleted: Boolean)

data class PeopleData(val memberships: List<Membership>, val profiles: List<PersonProfile>)

fun main() {
    RUN.mkdirs()
    writeJwtKeys()
    quietLogs()
    startKafka()

    val people = JSON.readValue<PeopleData>(File("stubs/data/people.json"))
    publishPeople(people)
    val chat = JSON.readValue<Map<String, Long>>(File("stubs/data/chat.json"))
    val tls = sslContext()

    // Juno: records every push it receives and refuses each request with a licence error, so the
    // licence check stays in force.
    for ((name, port) in listOf("juno-apns" to 18081, "juno-fcm" to 18082)) {
        http(HttpServer.create(InetSocketAddress("localhost", port), 0), name) { exchange, body ->
            JSON.readTree(body).forEach { push -> println("[$name] received push $push") }
            File(RUN, "$name.log").appendText(body + "\n")
            403 to """{"code":"LICENSE_INVALID","message":"No valid licence for this installation"}"""
        }
    }
    // chat: unread chat messages per profile (stubs/data/chat.json), over mTLS.
    http(https(18083, tls), "chat") { _, body ->
        val asked = JSON.readValue<List<String>>(body)
        200 to JSON.writeValueAsString(asked.filter { it in chat }.associateWith { chat.getValue(it) })
    }
    // people: the checksum over the memberships it holds (stubs/data/people.json), over mTLS.
    http(https(18084, tls), "people") { _, _ -> 200 to checksum(people.memberships) }
    // juco: prints each notification mail.
    http(HttpServer.create(InetSocketAddress("localhost", 18085), 0), "juco") { exchange, body ->
        JSON.readTree(body).forEach { mail -> println("[juco] ${exchange.requestURI}: $mail") }
        200 to ""
    }
    println("Stand-ins: juno-apns :18081, juno-fcm :18082, chat https :18083, people https :18084, juco :18085")
    Thread.currentThread().join()
}

fun quietLogs() {
    (LoggerFactory.getILoggerFactory() as LoggerContext).getLogger(Logger.ROOT_LOGGER_NAME).level = Level.WARN
}

/**
 * A real Kafka broker in KRaft mode (broker and controller in one), its data in stubs/run/kafka.
 */
fun startKafka() {
    val config = File(RUN, "kafka/server.properties")
    if (!config.exists()) {
        config.parentFile.mkdirs()
        config.writeText(
            """
            process.roles=broker,controller
            node.id=1
            listeners=PLAINTEXT://$BROKER,CONTROLLER://localhost:9093
            advertised.listeners=PLAINTEXT://$BROKER
            controller.listener.names=CONTROLLER
            controller.quorum.bootstrap.servers=localhost:9093
            listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
            log.dirs=${File(RUN, "kafka/data").absolutePath}
            offsets.topic.replication.factor=1
            transaction.state.log.replication.factor=1
            transaction.state.log.min.isr=1
            group.initial.rebalance.delay.ms=0
            """.trimIndent()
        )
        StorageTool.execute(arrayOf("format", "-t", Uuid.randomUuid().toString(), "-c", config.path, "--standalone"), System.out)
    }
    Thread { kafka.Kafka.main(arrayOf(config.path)) }.start()
    while (runCatching { Socket("localhost", 9092).close() }.isFailure) Thread.sleep(500)
    println("Kafka broker (KRaft) on $BROKER")
}

/** The same checksum as UserGroupMemberService: SHA-256 over the sorted membership lines. */
fun checksum(memberships: List<Membership>): String =
    Hashing.sha256().hashString(memberships.map { it.key }.sorted().joinToString("\n"), Charsets.UTF_8).toString()

fun publishPeople(people: PeopleData) =
    KafkaProducer(mapOf<String, Any>("bootstrap.servers" to BROKER), StringSerializer(), StringSerializer()).use { producer ->
        people.memberships.forEach { producer.send(ProducerRecord("just.people.userGroupMembers", it.key, "true")) }
        people.profiles.forEach { producer.send(ProducerRecord("just.persons", it.id.toString(), JSON.writeValueAsString(it))) }
        println("[people] published ${people.memberships.size} memberships and ${people.profiles.size} profiles")
    }

fun http(server: HttpServer, name: String, handle: (HttpExchange, String) -> Pair<Int, String>) {
    server.createContext("/") { exchange ->
        exchange.use {
            val body = it.requestBody.readAllBytes().decodeToString()
            println("[$name] ${it.requestMethod} ${it.requestURI}")
            val (status, answer) = handle(it, body)
            val bytes = answer.toByteArray()
            it.responseHeaders.add("Content-Type", if (answer.startsWith("{") || answer.startsWith("[")) "application/json" else "text/plain")
            it.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) it.responseBody.write(bytes)
        }
    }
    server.start()
}

/** An HTTPS server that asks for a client certificate of the `just` bundle. */
fun https(port: Int, tls: SSLContext): HttpsServer =
    HttpsServer.create(InetSocketAddress("localhost", port), 0).apply {
        httpsConfigurator = object : HttpsConfigurator(tls) {
            override fun configure(params: HttpsParameters) {
                params.setSSLParameters(tls.defaultSSLParameters.apply { needClientAuth = true })
            }
        }
    }

/** The key material of the service's `just` SSL bundle, which `stubs/standins start` makes with keytool. */
fun sslContext(): SSLContext {
    fun store(name: String) = KeyStore.getInstance("PKCS12").apply { File(RUN, name).inputStream().use { load(it, PASSWORD) } }
    val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store("just-keystore.p12"), PASSWORD) }
    val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store("just-truststore.p12")) }
    return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, trust.trustManagers, null) }
}

private val PASSWORD = "changeit".toCharArray()

fun writeJwtKeys() {
    if (SERVICE_PROPERTIES.exists()) return
    val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    val encoder = Base64.getEncoder()
    SERVICE_PROPERTIES.writeText(
        "just.common.jwt.privateKey=${encoder.encodeToString(pair.private.encoded)}\n" +
            "just.common.jwt.publicKey=${encoder.encodeToString(pair.public.encoded)}\n"
    )
}

/** The JWT key pair of [SERVICE_PROPERTIES]. */
fun serviceProperties() = Properties().apply { SERVICE_PROPERTIES.inputStream().use { load(it) } }
