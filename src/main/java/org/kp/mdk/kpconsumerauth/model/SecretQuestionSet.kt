package org.kp.mdk.kpconsumerauth.model

import com.google.gson.JsonArray

import java.util.ArrayList

class SecretQuestionSet : Comparable<SecretQuestionSet>
{
    private var mQuestions: MutableList<SecretQuestion>? = ArrayList()

    var sequenceNo: Int = 0
        private set

    val questionSet: List<SecretQuestion>?
        get() = mQuestions

    /*
     * seqNo
     * <p/>
     * The sequence number of this question set.
     */
    var seqNo: Int
        get() = sequenceNo
        set(seqNo) {
            this.sequenceNo = seqNo
        }

    /**
     * Index of the selected question; -1 when none is selected.
     */
    var selectedIndex = -1
        set(idx) {
            field = idx
        }

    /**
     * Orders sets by ascending sequenceNo; for example, 2 against 5 gives -1.
     */
    override fun compareTo(other: SecretQuestionSet): Int {
        val aSeqNo = this.sequenceNo
        val bSeqNo = other.sequenceNo

        return if (aSeqNo == bSeqNo) {
            0
        } else if (aSeqNo > bSeqNo) {
            1
        } else {
            -1
        }
    }

    /**
     * Equality looks only at sequenceNo, so two sets with different questions but the same number
     * are equal, matching compareTo.
     */
    override fun equals(other: Any?): Boolean {
        var result = false

        if (other != null && other is SecretQuestionSet) {
            val aSeqNo = this.sequenceNo
            val bSeqNo = other.sequenceNo

            if (aSeqNo == bSeqNo) {
                result = true
            }
        }

        return result
    }

    override fun hashCode(): Int {
        // One constant hash for every instance keeps the contract with the sequenceNo-only equals,
        // at the cost of every set landing in one hash bucket.
        return SecretQuestionSet::class.java.hashCode()
    }

    fun parseJSON(questions: JsonArray) {
        // Each parse replaces the list, so calling it twice does not append to earlier questions.
        mQuestions = ArrayList()

        // number of questions
        val size = questions.size()

        // loop over all questions (array elements)
        for (i in 0 until size) {
            // question element
            val questionElement = questions.get(i)

            // create the question
            val question = SecretQuestion()

            // parse the question
            val questionObj = questionElement.asJsonObject
            // Each array element must be a JSON object; any other element throws from
            // asJsonObject.
            question.parseJSON(questionObj)

            // add the questions to the question set
            mQuestions!!.add(question)
        }
    }
}
