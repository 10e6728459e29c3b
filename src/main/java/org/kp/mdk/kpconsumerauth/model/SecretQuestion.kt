/*
 * A serializable secret question, filled by parseJSON from a Gson JsonObject: it reads the
 * question id, group id, text for the app language and an optional answer into nullable fields.
 */
package org.kp.mdk.kpconsumerauth.model

import com.google.gson.JsonObject

import java.io.Serializable

import org.kp.mdk.kpconsumerauth.util.LocaleUtils

class SecretQuestion : Serializable 
{
    var questionId: String? = null
    var groupId: String? = null
    var questionText: String? = null
    var answerText: String? = null

    interface JsonMap 
	{
        companion object {
            val SECRET_QUESTIONS = "secretQuestions"
            val QUESTION_ID = "questionId"
            val GROUP_ID = "groupId"
            val QUESTION_TEXT = "text"
            val QUESTION_TEXT_SPANISH = "textSp"
            val ANSWER_TEXT = "answer"
        }
    }

    // The questionId and groupId keys must be present, because get returns null for an absent key
    // and asString is then called on it.
    fun parseJSON(question: JsonObject) {
        val questionIdElement = question.get(JsonMap.QUESTION_ID)
        questionId = questionIdElement.asString

        val groupIdElement = question.get(JsonMap.GROUP_ID)
        groupId = groupIdElement.asString

        // Text is read only when the app language is en or es; any other language leaves
        // questionText unchanged.
        if (LocaleUtils.getAppLanguage() == "en") {
            val questionTextEnElement = question.get(JsonMap.QUESTION_TEXT)
            questionText = questionTextEnElement.asString
        } else if (LocaleUtils.getAppLanguage() == "es") {
            val questionTextEsElement = question.get(JsonMap.QUESTION_TEXT_SPANISH)
            questionText = questionTextEsElement.asString
        }

        val answerTextElement = question.get(JsonMap.ANSWER_TEXT)

        // A JSON null answer leaves answerText unchanged, but the answer key must still be
        // present.
        if (!answerTextElement.isJsonNull) {
            val answerElement = question.get(JsonMap.ANSWER_TEXT)
            answerText = answerElement.asString
        }
    }
}
