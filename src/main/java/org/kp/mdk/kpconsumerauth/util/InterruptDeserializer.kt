/*
 * Builds an AuthResponse from JSON, accepting interruptList either as an array of strings or as a
 * single value. The list it builds is then assigned to the response's interrupts.
 */
package org.kp.mdk.kpconsumerauth.util

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import org.kp.mdk.kpconsumerauth.model.AuthResponse
import java.lang.reflect.Type

class InterruptDeserializer : JsonDeserializer<AuthResponse> {
    private val jsonPropName = "interruptList"

    override fun deserialize(authResponseElement: JsonElement, type: Type, deserializationContext: JsonDeserializationContext): AuthResponse {

        val jsonObject = authResponseElement.asJsonObject
        val gson = Gson()
        // A plain Gson with no registered adapters parses the other fields, so this deserializer
        // is not entered again. The interrupts field is overwritten below.
        val response = gson.fromJson(authResponseElement, AuthResponse::class.java)

        var interrupts: MutableList<String>
        // try an auth response which interrupts is an array
        if(jsonObject.get(jsonPropName).isJsonArray) {
            // The TypeToken keeps the List<String> element type, which a plain Class argument
            // would lose.
            interrupts = gson.fromJson(jsonObject.get(jsonPropName),
                    object : TypeToken<List<String>>() {}.type)
        } else {
            // convert interrupt item to an array
            interrupts = mutableListOf<String>()
            // A single string such as "X" becomes ["X"]. A JSON null yields null, which leaves the
            // list empty.
            val interrupt = gson.fromJson(jsonObject.get(jsonPropName), String::class.java)
            interrupt?.let { interrupts.add(it) }
        }

        response.interrupts = interrupts

        return response
    }

}
