/*
 * Shows a read-only list of answered secret questions during an authentication interrupt and
 * submits them. newInstance passes the interrupt to setAuthInterruptArg and stores the questions
 * in the fragment's arguments. onCreate reads the questions back, onCreateView adds one row per
 * answered question and wires the submit button, and onViewCreated sets up the toolbar. On submit,
 * the button is disabled and the questions are turned into JSON and handed, with the interrupt, to
 * the interrupt callback.
 */
package org.kp.mdk.kpconsumerauth.ui

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import java.io.Serializable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.kp.mdk.kpconsumerauth.R
import org.kp.mdk.kpconsumerauth.interrupt.AuthInterrupt
import org.kp.mdk.kpconsumerauth.interrupt.InterruptHandler
import org.kp.mdk.kpconsumerauth.model.SecretQuestion
import org.kp.mdk.kpconsumerauth.util.StringUtils

/**
 * This class is used to allow users to review secret questions and their answers.
 * Once the user is done with reviewing the secret questions answers, they can submit the secret
 * questions to the backend.
 */
class ReviewSecretQuestionsFragment : InterruptFragment(), View.OnClickListener {
    /**
     * Set from arguments in onCreate and may be null. It holds every question passed in, including
     * the blank ones that are not shown as rows.
     */
    private var mSelectedSecretQuestions: Array<SecretQuestion>? = null
    private var mReviewSecretQuestionsContainer: ViewGroup? = null
    private var mSubmitButton: Button? = null

    /**
     * Populate the container with secret questions and answers. Questions whose question text or
     * answer text is blank are skipped.
     * @param questions list of answered secret questions
     */
    private fun populateSecretQuestionAndAnswer(
        questions: Array<SecretQuestion>?
    ) {
        // A null or empty array leaves the container without rows.
        if (questions == null || questions.isEmpty()) return
        val activity: FragmentActivity = activity!!
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        for (question in questions) {
            // Blank questions are skipped only on screen; secretQAndAForSubmission still sends
            // every question.
            if (StringUtils.isBlank(question.questionText) || StringUtils.isBlank(question.answerText)) {
                continue
            }
            // attachToRoot is false so the row takes its layout params from the container but is
            // attached only by the addView below. Attaching it here as well would add the same
            // view twice.
            val itemView =
                inflater.inflate(
                    R.layout.kpca_fragment_submit_secret_questions_row,
                    mReviewSecretQuestionsContainer, false
                )
            val questionText = itemView.findViewById<View>(R.id.secret_question_text) as TextView
            questionText.text = question.questionText
            val answerText = itemView.findViewById<View>(R.id.secret_question_answer_text) as TextView
            answerText.text = question.answerText
            mReviewSecretQuestionsContainer!!.addView(itemView)
        }
    }

    /**
     * Configure the toolbar to set the back navigation
     */
    private fun setupToolbar() {
        val rootView: View = view!!
        val toolbar: Toolbar = rootView.findViewById(R.id.toolbar)
        toolbar.title = getString(R.string.secret_questions_title)
        val upArrow: Drawable? = toolbar.navigationIcon
        if (upArrow != null) {
            // SRC_IN keeps the icon's shape and replaces its colour with the filter colour -0x1.
            upArrow.setColorFilter(-0x1, PorterDuff.Mode.SRC_IN)
        }
        // The activity is checked because the click may arrive after the fragment is detached.
        view!!.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            val activity: FragmentActivity? = activity
            if (activity != null) {
                activity.supportFragmentManager.popBackStack()
            }
        }
    }

    /**
     * Build the secret questions object to submit to server
     * @return json object containing the user secret questions and answers
     */
    private val secretQAndAForSubmission: JSONObject
        get() {
            val submission = JSONObject()
            val secretQuestions = JSONArray()

            // Throws if no questions were set. For example, two questions become a JSON array of
            // two objects stored under the SECRET_QUESTIONS key.
            for (question in mSelectedSecretQuestions!!) {
                val questionJson = JSONObject()
                questionJson.put(SecretQuestion.JsonMap.QUESTION_ID, question.questionId)
                questionJson.put(SecretQuestion.JsonMap.GROUP_ID, question.groupId)
                questionJson.put(SecretQuestion.JsonMap.QUESTION_TEXT, question.questionText)
                questionJson.put(SecretQuestion.JsonMap.ANSWER_TEXT, question.answerText)
                secretQuestions.put(questionJson)
            }

            submission.put(SecretQuestion.JsonMap.SECRET_QUESTIONS, secretQuestions)
            return submission
        }

    override fun onClick(view: View) {
        if (view.id == R.id.submit_secret_questions_button) {
            // Disabled before launching so a second tap cannot submit twice. Nothing in this class
            // re-enables it.
            mSubmitButton?.isEnabled = false
            CoroutineScope(Dispatchers.Main).launch {
                // The callback is read when the coroutine runs. If it is null, nothing is sent and
                // the button stays disabled.
                val callback: InterruptHandler? = interruptDoneCallback
                callback?.processInterrupt(authInterrupt, secretQAndAForSubmission)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is an unchecked cast. The key must match the one used in setQuestions.
        mSelectedSecretQuestions =
            arguments!!.getSerializable("kp.login.interrupt.secret.questions") as Array<SecretQuestion>?
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView: View =
            inflater.inflate(R.layout.kpca_fragment_submit_secret_questions, container, false)
        mReviewSecretQuestionsContainer =
            rootView.findViewById(R.id.submit_secret_questions_container)
        mSubmitButton = rootView.findViewById<Button>(R.id.submit_secret_questions_button)
        // The listener is the fragment itself, and onClick acts only on this button's id.
        mSubmitButton!!.setOnClickListener(this)
        // The view and container are inflated fresh each time, so rows are not duplicated when the
        // view is recreated.
        populateSecretQuestionAndAnswer(mSelectedSecretQuestions)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Called here rather than in onCreateView because setupToolbar uses view!!, which is set
        // only after onCreateView returns.
        setupToolbar()
    }

    fun setQuestions(questions: Array<SecretQuestion>?) {
        // Existing arguments are reused, so entries already stored in them are kept rather than
        // replaced.
        var fragArgs: Bundle? = arguments
        if (fragArgs == null) {
            fragArgs = Bundle()
        }
        // A Kotlin array is a JVM array, which is Serializable. null is stored as is.
        fragArgs.putSerializable("kp.login.interrupt.secret.questions", questions as Serializable?)
        arguments = fragArgs
    }

    companion object {
        fun newInstance(
            authInterrupt: AuthInterrupt,
            questions: Array<SecretQuestion>?
        ): ReviewSecretQuestionsFragment {
            val fragment = ReviewSecretQuestionsFragment()
            // setQuestions keeps the existing arguments, so calling it after setAuthInterruptArg
            // does not drop whatever that call stored.
            fragment.setAuthInterruptArg(authInterrupt)
            fragment.setQuestions(questions)
            return fragment
        }
    }
}
