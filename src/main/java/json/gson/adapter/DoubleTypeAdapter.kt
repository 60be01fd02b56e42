/*
 * Gson adapter for nullable Double that also accepts numbers sent as strings.
 */
package json.gson.adapter

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/** 服务器可能把数字写成字符串或空串：能解析的按数字读，空串和无法解析的读作 0，null 仍为 null */
class DoubleTypeAdapter : TypeAdapter<Double?>() {
    override fun write(out: JsonWriter, value: Double?) {
        if (value == null) out.nullValue() else out.value(value)
    }

    override fun read(reader: JsonReader): Double? = when (reader.peek()) {
        JsonToken.NULL -> { reader.nextNull(); null }
        // " 2.5 " reads as 2.5 after trimming, while "" and "abc" read as 0.0.
        JsonToken.STRING -> reader.nextString().trim().toDoubleOrNull() ?: 0.0
        else -> reader.nextDouble()
    }
}
