/*
 * Gson adapter for Joda DateTime in both directions; a null value stays JSON null.
 */
package com.zendavio.smascorelib.utils

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import org.joda.time.DateTime
import java.lang.reflect.Type

/**
 * Reads and writes DateTime values as ISO 8601 strings.
 */
class DateTimeTypeConverter : JsonSerializer<DateTime>, JsonDeserializer<DateTime> {

    /**
     * DateTime's toString yields ISO 8601 with milliseconds and the offset.
     */
    override fun serialize(src: DateTime?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        src?.let { JsonPrimitive(it.toString()) } ?: JsonNull.INSTANCE

    /**
     * JSON null or an empty string gives null; text that DateTime cannot parse as ISO 8601 makes
     * its constructor throw IllegalArgumentException.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): DateTime? =
        if (json.isJsonNull || json.asString.isEmpty()) null else DateTime(json.asString)
}
