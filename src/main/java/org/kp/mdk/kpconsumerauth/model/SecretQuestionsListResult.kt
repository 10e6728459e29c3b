package org.kp.mdk.kpconsumerauth.model

import com.google.gson.JsonParser

import java.util.ArrayList

class SecretQuestionsListResult
    (
    json: String) 
{
    private var mQuestions: MutableList<SecretQuestionSet>?

    val questions: List<SecretQuestionSet>?
        get() = mQuestions

    init {
        mQuestions = ArrayList()
        // Parsing runs during construction, so malformed JSON makes the constructor throw.
        parseJSON(json)
    }

    fun parseJSON(json: String) 
    {
        val parser = JsonParser()
        val resultsElement = parser.parse(json)

        val resultsObj = resultsElement.asJsonObject

        this.mQuestions = ArrayList()

        // Reads keys "1", "2" and so on up to MAX_ENTRIES (10), in order.
        for (idx in 1..MAX_ENTRIES) 
        {
            // we grab the result question set JsonElement
            val questionSetElement = resultsObj.get(idx.toString())

            // we have to make sure we only try to parse responses which exist
            if (questionSetElement == null) 
            {
                // Stops at the first missing key, so with keys "1", "2" and "4" only two sets are
                // read.
                break // if we find a null questionSetElement we don't want to keep looping
            } 
            else 
            {
                // we need to create a new question set
                val questionSet = SecretQuestionSet()

                // we need to set the seqNo
                questionSet.seqNo = idx
                // Each present value must be a JSON array, or asJsonArray throws.
                val questionSetObj = questionSetElement.asJsonArray

                // we parse the question set JsonArray and add to the questions collection
                questionSet.parseJSON(questionSetObj)
                mQuestions!!.add(questionSet)
            }

            // we have to check if we are done with array elements (MAX_ENTRIES)
            if (idx == MAX_ENTRIES) 
            {
                break
            }
        }
    }

    companion object 
    {
        private val TAG = SecretQuestionsListResult::class.java.name
        private var MAX_ENTRIES = 10
    }
}
