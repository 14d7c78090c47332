/*
 * Turns plain Kotlin functions into Jackson serializers, deserializers and key deserializers, and
 * registers them on a SimpleModule by reified type. It also offers a shortcut for building a
 * KotlinModule. The String-based addSerializer and addDeserializer first wrap a function with the
 * to* converters at the bottom. They then hand the result to the typed add* helpers, which pass
 * T::class.java to SimpleModule's class-keyed registration. Values are always written and read as
 * JSON strings.
 */
package de.braretix.notificationservice.util

import tools.jackson.core.JsonGenerator
import tools.jackson.core.JsonParser
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.ValueDeserializer
import tools.jackson.databind.ValueSerializer
import tools.jackson.databind.KeyDeserializer
import tools.jackson.databind.SerializationContext
import tools.jackson.databind.module.SimpleModule
import tools.jackson.module.kotlin.KotlinModule

inline fun buildKotlinModule(init: KotlinModule.Builder.() -> Unit = {}): KotlinModule {
    val builder = KotlinModule.Builder()
    init.invoke(builder)
    return builder.build()
}

/**
 * Values of T are written as JSON strings, but no key serializer is registered, unlike the map key
 * support in addDeserializer.
 */
inline fun <reified T : Any> SimpleModule.addSerializer(
    noinline serializer: (T) -> String
): SimpleModule = addJsonSerializer(serializer.toJsonSerializer())

// Registers the function both as value deserializer and as map key deserializer for T.
inline fun <reified T : Any> SimpleModule.addDeserializer(
    noinline deserializer: (String) -> T
): SimpleModule =
    apply {
        addJsonDeserializer(deserializer.toJsonDeserializer())
        addKeyDeserializer<T>(deserializer.toKeyDeserializer())
    }

inline fun <reified T : Any> SimpleModule.addJsonSerializer(serializer: ValueSerializer<T>): SimpleModule =
    addSerializer(T::class.java, serializer)

inline fun <reified T : Any> SimpleModule.addJsonDeserializer(deserializer: ValueDeserializer<T>): SimpleModule =
    addDeserializer(T::class.java, deserializer)

inline fun <reified T : Any> SimpleModule.addKeyDeserializer(keyDeserializer: KeyDeserializer): SimpleModule =
    addKeyDeserializer(T::class.java, keyDeserializer)

inline fun <reified T : Any> ((T) -> String).toJsonSerializer(): ValueSerializer<T> = object : ValueSerializer<T>() {
    override fun serialize(value: T, gen: JsonGenerator, serializers: SerializationContext) {
        gen.writeString(this@toJsonSerializer(value))
    }
}

inline fun <reified T : Any> ((String) -> T).toJsonDeserializer(): ValueDeserializer<T> = object : ValueDeserializer<T>() {
    // Hands the current token's text from p.string to the function, and anything the function
    // throws propagates out of deserialize.
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): T = this@toJsonDeserializer(p.string)
}

/**
 * This one is not reified because it needs no class; the caller names T when registering it
 * through addKeyDeserializer.
 */
inline fun <T : Any> ((String) -> T).toKeyDeserializer(): KeyDeserializer = object : KeyDeserializer() {
    override fun deserializeKey(key: String, ctxt: DeserializationContext): Any = this@toKeyDeserializer(key)
}
