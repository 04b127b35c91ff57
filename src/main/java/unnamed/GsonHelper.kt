/*
 * Lazily builds one Gson per helper, with adapters that read Int, Double and Long fields
 * leniently: an empty string or the text "null" becomes zero, and other values go through Gson's
 * own numeric reads. Each adapter is registered for both the primitive and the boxed class, so
 * fields declared either way use it. The shared instance and each create() call are separate
 * helpers, each with its own cache.
 */
package unnamed

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.JsonSyntaxException
import java.lang.reflect.Type

class GsonHelper {
    companion object {
        fun create(): GsonHelper {
            return GsonHelper()
        }

        /**
         * This is a different object from any helper returned by create(), so it keeps its own
         * cached Gson.
         */
        val instance = GsonHelper()
    }

    /**
     * Null until gson is first read, then holds the built Gson for every later read.
     */
    private var cached: Gson? = null
    val gson: Gson
        get() {
            if (cached == null) {
                cached = GsonBuilder()
                    .registerTypeAdapter(Int::class.javaPrimitiveType, IntegerAdapter())
                    .registerTypeAdapter(Int::class.javaObjectType, IntegerAdapter())
                    .registerTypeAdapter(Double::class.javaPrimitiveType, DoubleAdapter())
                    .registerTypeAdapter(Double::class.javaObjectType, DoubleAdapter())
                    .registerTypeAdapter(Long::class.javaPrimitiveType, LongAdapter())
                    .registerTypeAdapter(Long::class.javaObjectType, LongAdapter())
                    .create()
            }
            return cached!!
        }

    inner class IntegerAdapter: JsonSerializer<Int?>, JsonDeserializer<Int?> {
        override fun serialize(src: Int?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement? {
            return JsonPrimitive(src!!)
        }
        @Throws(JsonParseException::class)
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Int? {
            try {
                // If getAsString throws for this element, the catch skips the zero check and
                // getAsInt decides the result.
                if (json.getAsString() == "" || json.getAsString() == "null") //定义为int类型,如果后台返回""或者null,则返回0
                    return 0
            } catch (ignore: Exception) {
            }
            try {
                // A string such as "abc" makes getAsInt throw NumberFormatException. It is
                // rethrown as JsonSyntaxException so Gson reports a parse error.
                return json.getAsInt()
            } catch (e: NumberFormatException) {
                throw JsonSyntaxException(e)
            }
        }
    }

    inner class DoubleAdapter: JsonSerializer<Double?>, JsonDeserializer<Double?> {
        override fun serialize(src: Double?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement? {
            return JsonPrimitive(src!!)
        }
        @Throws(JsonParseException::class)
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Double? {
            try {
                if (json.getAsString() == "" || json.getAsString() == "null") //定义为double类型,如果后台返回""或者null,则返回0.00
                    return 0.00
            } catch (ignore: Exception) {
            }
            try {
                // A numeric string such as "2.5" also parses, because getAsDouble reads string
                // primitives as well as numbers.
                return json.getAsDouble()
            } catch (e: NumberFormatException) {
                throw JsonSyntaxException(e)
            }
        }
    }

    inner class LongAdapter: JsonSerializer<Long?>, JsonDeserializer<Long?> {
        override fun serialize(src: Long?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement? {
            return JsonPrimitive(src!!)
        }
        @Throws(JsonParseException::class)
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Long? {
            try {
                if (json.getAsString() == "" || json.getAsString() == "null") //定义为long类型,如果后台返回""或者null,则返回0
                    return 0L
            } catch (ignore: Exception) {
            }
            try {
                // A string holding a decimal such as "3.7" fails Long parsing and ends up as
                // JsonSyntaxException.
                return json.getAsLong()
            } catch (e: NumberFormatException) {
                throw JsonSyntaxException(e)
            }
        }
    }
}
