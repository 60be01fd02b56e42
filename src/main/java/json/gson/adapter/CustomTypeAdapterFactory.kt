/*
 * A Gson factory that supplies a String adapter turning JSON null into an empty string. For every
 * other type it returns null, so Gson uses its other adapters.
 */
package json.gson.adapter

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/** 字符串字段读到 JSON null 时读作 ""，使 Kotlin 的非空 String 字段不为 null */
class CustomTypeAdapterFactory : TypeAdapterFactory {
    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        if (type.rawType != String::class.java) return null
        @Suppress("UNCHECKED_CAST")
        return object : TypeAdapter<String>() {
            override fun write(out: JsonWriter, value: String?) {
                // Null is still written as JSON null, so a null written and read back becomes an
                // empty string.
                if (value == null) out.nullValue() else out.value(value)
            }

            override fun read(reader: JsonReader): String {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                    return ""
                }
                // nextString also returns a JSON number in its text form.
                return reader.nextString()
            }
        } as TypeAdapter<T>
    }
}
