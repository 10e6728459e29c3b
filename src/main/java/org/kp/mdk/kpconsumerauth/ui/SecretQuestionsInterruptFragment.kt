/*
 * Shows one row per secret question set, where the user picks a question from a dialog and types
 * an answer, then passes the picked questions to a review fragment. Config and client info travel
 * in the fragment arguments, and the view model's question sets arrive through a LiveData observer
 * that builds the rows. Picks are kept in mSelectedQuestions, indexed by seqNo - 1. Rows are
 * tagged "QS-" plus seqNo. Each answer edit runs updateFields, which rechecks every row and
 * decides whether NEXT is enabled. The picks array is saved to and restored from the instance
 * state bundle.
 */
package org.kp.mdk.kpconsumerauth.ui

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.TypefaceSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import java.util.Collections
import org.kp.mdk.kpconsumerauth.R
import org.kp.mdk.kpconsumerauth.interrupt.AuthInterrupt
import org.kp.mdk.kpconsumerauth.model.ClientInfo
import org.kp.mdk.kpconsumerauth.model.EnvironmentConfig
import org.kp.mdk.kpconsumerauth.model.SecretQuestion
import org.kp.mdk.kpconsumerauth.model.SecretQuestionSet
import org.kp.mdk.kpconsumerauth.ui.adapter.SecretQuestionsAdapter
import org.kp.mdk.kpconsumerauth.util.CustomException
import org.kp.mdk.kpconsumerauth.util.ExecutorImpl
import org.kp.mdk.kpconsumerauth.util.StringUtils

/**
 * Acts as click listener for the picker, NEXT and cancel buttons, and briefly as focus listener
 * for an answer field.
 */
class SecretQuestionsInterruptFragment : InterruptFragment(), View.OnClickListener, View.OnFocusChangeListener {


    /**
     * Reset to true at the start of each updateFields pass and only ever set to false by
     * checkSelectedQuestion; setColorForNextBtn reads both flags.
     */
    private var allQuestionsSelected: Boolean = true
    private var allAnswersEntered: Boolean = true
    private lateinit var mViewModel: SecretQuestionViewModel
    private lateinit var mEnvironmentConfig: EnvironmentConfig
    private lateinit var mClientInfo: ClientInfo

    private lateinit var mInstructions: TextView
    /**
     * Sorted in place by populateQuestions, so rows and later lookups follow SecretQuestionSet's
     * own ordering.
     */
    private var mSecretQuestionsList: List<SecretQuestionSet>? = null
    private lateinit var mQuestionsContainer: ViewGroup
    private lateinit var mNextButton: Button
    private lateinit var mCancelAndSignOutButton: Button
    /**
     * Bundle key under which mSelectedQuestions survives recreation.
     */
    private val selectedQuestionKey = "selectedQuestionKey"
    /**
     * Row tag prefix; the set with seqNo 2 gets its row tagged "QS-2".
     */
    private val tagPrefix = "QS-"
    /**
     * In order to maintain the currently selected secret questions and answers we need to keep track
     * of them.
     * When the NEXT button is clicked we will pass this up to the ReviewSecretQuestionsFragment.
     */
    private var mSelectedQuestions: Array<SecretQuestion?>? = null

    companion object {

        const val MENU_OPTION_ONE = 1
        const val MENU_OPTION_TWO = 2
        const val MENU_OPTION_THREE = 3
        /**
         * Delay before onFocusChange shows the keyboard and announces focus.
         */
        const val DELAY_HUNDRED_MS_LONG: Long = 100

        /**
         * Each setter adds to the same arguments bundle, so all three values end up stored side by
         * side; setAuthInterruptArg comes from InterruptFragment.
         */
        fun newInstance(
            authInterrupt: AuthInterrupt,
            environmentConfig: EnvironmentConfig,
            clientInfo: ClientInfo
        ): SecretQuestionsInterruptFragment {
            val settingsFragment = SecretQuestionsInterruptFragment()
            settingsFragment.setAuthInterruptArg(authInterrupt)
            settingsFragment.setEnvironmentConfigArg(environmentConfig)
            settingsFragment.setClientInfoArg(clientInfo)

            return settingsFragment
        }
    }

    /**
     * Stores the picks, which are still null if the question sets never arrived.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(selectedQuestionKey, mSelectedQuestions)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // A restored non-null array makes the observer call updateFields instead of allocating
            // a fresh array.
            mSelectedQuestions = savedInstanceState.getSerializable(selectedQuestionKey) as Array<SecretQuestion?>?
        }

    }

    private fun setEnvironmentConfigArg(environmentConfig: EnvironmentConfig) {
        // Reuses the existing arguments bundle so values put by the other setters are kept.
        val bundle = arguments ?: Bundle()
        bundle.putSerializable("envConfig", environmentConfig)
        arguments = bundle
    }

    private fun setClientInfoArg(clientInfo: ClientInfo) {
        val bundle = arguments ?: Bundle()
        bundle.putSerializable("clientInfo", clientInfo)
        arguments = bundle
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Both casts are non-null, so they throw if the fragment was created without these
        // arguments.
        mEnvironmentConfig = arguments?.getSerializable("envConfig") as EnvironmentConfig
        mClientInfo= arguments?.getSerializable("clientInfo") as ClientInfo
        val view = inflater.inflate(
            R.layout.kpca_fragment_input_secret_questions,
            container,
            false
        )
        mQuestionsContainer = view.findViewById(R.id.secret_questions_container)
        mInstructions = view.findViewById(R.id.secret_questions_instructions)
        // Runs before the buttons are looked up; it only needs mInstructions.
        showSecretQuestionsInstructions()
        mNextButton = view.findViewById(R.id.secret_question_next_button)
        mNextButton.setOnClickListener(this)
        mCancelAndSignOutButton = view.findViewById(R.id.secret_question_cancel_button)
        mCancelAndSignOutButton.setOnClickListener(this)
        return view
    }

    private fun showSecretQuestionsInstructions() {
        // Builds instruction text, then a note label in medium sans-serif, then the note text; the
        // span covers only the label's own range.
        val builder = SpannableStringBuilder().append(getString(R.string.secret_questions_instruction_text))
        val notesLabel = SpannableString(resources.getString(R.string.secret_questions_note_label))
        notesLabel.setSpan(TypefaceSpan("sans-serif-medium"), 0,
            notesLabel.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.append(notesLabel)
        builder.append(resources.getString(R.string.secret_questions_note_text))
        mInstructions.text = builder
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar()
        val activity = activity
        if (activity != null) {
            val secretQuestionViewModelFactory = SecretQuestionViewModelFactory(
                activity.application,
                ExecutorImpl()
            )
            val secretQuestionViewModel =
                ViewModelProviders.of(activity, secretQuestionViewModelFactory)
                    .get(SecretQuestionViewModel::class.java)
            secretQuestionViewModel.let {
                this.mViewModel = it
                // The observer ignores a null list; otherwise it stores the sets, builds their
                // rows, and then either re-syncs restored picks or creates one empty slot per set.
                it.getSecretQuestions(mEnvironmentConfig, mClientInfo).observe(viewLifecycleOwner,
                    Observer<List<SecretQuestionSet>?> { secretQuestionSets ->
                        run {
                            secretQuestionSets?.let {
                                mSecretQuestionsList = it
                                populateQuestions()

                                if (mSelectedQuestions != null) {
                                    updateFields()
                                } else {
                                    // One slot per set, so the array size matches the number of
                                    // rows and slot seqNo - 1 belongs to row seqNo.
                                    mSelectedQuestions =
                                        arrayOfNulls(secretQuestionSets.size)
                                }
                            }
                        }
                    })
                // Only the view model's invalidCharacter value produces a toast; other values are
                // ignored.
                it.getShowToast().observe(viewLifecycleOwner, Observer {
                    if(it== mViewModel.invalidCharacter) {
                        showToast(R.string.secret_question_answer_invalid_character)
                    }
                })
            }
        } else {
            // Reached when the fragment has no activity, since the view model is scoped to the
            // activity.
            throw CustomException("Invalid Activity")
        }

    }

    /**
     * Create a row for each Secret Question and populate it with
     * the available options.
     */
    private fun populateQuestions() {

        // Rows are added in sorted order, which requires SecretQuestionSet to be comparable.
        Collections.sort(mSecretQuestionsList!!)

        val maxAllowedLength = resources.getInteger(R.integer.secret_questions_answer_max_char)

        val layoutInflater =
            requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        for (secretQuestionSet in mSecretQuestionsList!!) {
            //  There is one question set for each of the Secret Question Sequences
            //  (First, Second, Third and so on).

            //  Inflate the row for this question set
            val view = layoutInflater.inflate(
                R.layout.kpca_fragment_input_secret_question_row,
                mQuestionsContainer,
                false
            )
            // updateFields and updateSecretQuestionView find the row again through this tag.
            view.tag = tagPrefix + secretQuestionSet.seqNo

            //  Find the button that will bring up the dialog used to select the question to answer
            val questionSelectButton = view.findViewById<Button>(R.id.secret_question_picker)
            // The set is kept on the button so onClick can recover which set was tapped.
            questionSelectButton.tag = secretQuestionSet

            //  Display the selected Question, which may be null; otherwise, show the default picker text
            if (secretQuestionSet.selectedIndex != -1) {
                questionSelectButton.text =
                    secretQuestionSet.questionSet?.get(secretQuestionSet.selectedIndex)?.questionText
            } else {
                questionSelectButton.text = getPickerDefaultText(secretQuestionSet.seqNo)
            }
            questionSelectButton.setOnClickListener(this)

            //  Find the Answer EditText
            val answer = view.findViewById<EditText>(R.id.secret_question_answer_entry)
            // A picked question shows its stored answer; without a pick the field is cleared and
            // given its sequence-specific hint.
            if (secretQuestionSet.selectedIndex != -1) {
                secretQuestionSet.questionSet?.get(secretQuestionSet.selectedIndex)?.answerText?.let {
                    answer.setText(it)
                }
            } else {
                setAnswerHintText(answer, secretQuestionSet.seqNo)
            }
            val charCount = view.findViewById<TextView>(R.id.char_count_textview)

            // Replaces any filters from the layout with the view model's single input filter.
            answer.filters = arrayOf(mViewModel.addInputFilter())
            answer.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Every finished edit revalidates all rows, not only this one.
                    updateFields()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    charCount.visibility = View.VISIBLE
                    // With a limit of 40, pasting 45 characters keeps the first 40, shows a toast
                    // and moves the cursor to the end of the kept text.
                    if (answer.text.length > maxAllowedLength) {
                        showToast(R.string.secret_question_answer_length_exceeded)
                        val answerTextGreaterThanMaxValue = answer.text.toString()
                        val answerText = answerTextGreaterThanMaxValue.substring(0, maxAllowedLength)
                        // Detaching the watcher around setText keeps the trim from re-entering
                        // this same callback.
                        answer.removeTextChangedListener(this)
                        answer.setText(answerText)
                        answer.addTextChangedListener(this)
                        answer.setSelection(answer.text.length)
                    } else {
                        // The counter is hidden only for empty text and stays visible for any
                        // other length.
                        if (answer.text.isEmpty()) {
                            charCount.visibility = View.INVISIBLE
                        }
                    }
                    charCount.text = String.format(getString(R.string.secret_question_answer_text_length_feedback), answer.text.length)
                }
            })


            //  Add the new Secret Question to the UI
            mQuestionsContainer.addView(view)
        }
        //  Now that we have finished adding the Secret Questions Make the NEXT button available

        mNextButton.visibility = View.VISIBLE
        // Both buttons appear only once every row has been added.
        mCancelAndSignOutButton.visibility = View.VISIBLE

    }

    /**
     * Installed only around the programmatic requestFocus in updateSecretQuestionView; the 100 ms
     * post lets focus settle before the keyboard is requested and the field is announced.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
            if (hasFocus) {
                Handler().postDelayed({
                    v?.let {
                        showKeyBoard(v)
                        it.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
                    }
                }, DELAY_HUNDRED_MS_LONG)
            }
    }

    /**
     * Clearing the text comes first, so the hint shows. Sequences 1 to 3 get their own hint; any
     * other seqNo gets the generic one.
     */
    private fun setAnswerHintText(answer: EditText, seqNo: Int) {
        answer.setText("")
        when (seqNo) {
            1 -> answer.hint = getString(R.string.secret_question_answer_one_hint)
            2 -> answer.hint = getString(R.string.secret_question_answer_two_hint)
            3 -> answer.hint = getString(R.string.secret_question_answer_three_hint)
            else -> answer.hint = getString(R.string.secret_questions_answer_hint_text)
        }
    }

    /**
     * Label shown on the picker until a question is chosen, chosen the same way as the answer
     * hint.
     */
    private fun getPickerDefaultText(seqNo: Int): String {
        return when (seqNo) {
            1 -> getString(R.string.secret_question_one_label)
            2 -> getString(R.string.secret_question_two_label)
            3 -> getString(R.string.secret_question_three_label)
            else -> getString(R.string.secret_questions_question_hint_text)
        }
    }


    override fun onClick(v: View) {
        when {
            v.id == R.id.secret_question_picker -> {
                val tag = v.tag
                if (tag is SecretQuestionSet) {
                    val set = tag
                    // Every question and its text must be non-null, or the !! operators throw
                    // before the dialog opens.
                    val secretQuestionsList = ArrayList<String>(set.questionSet!!.size)
                    for (question in set.questionSet!!) {
                        secretQuestionsList.add(question.questionText!!)
                    }
                    var selectedQuestion: SecretQuestion? = null
                    if (set.selectedIndex != -1) {
                        selectedQuestion = set.questionSet?.get(set.selectedIndex)
                    }
                    // The current pick is passed so the adapter can mark it in the list.
                    val adapter = SecretQuestionsAdapter(
                        requireActivity(),
                        R.layout.kpca_secret_question_picker_item, secretQuestionsList,
                        selectedQuestion
                    )
                    val builder = AlertDialog.Builder(requireActivity())

                    // The tapped position is stored both in the picks array (seqNo 3 goes to slot
                    // 2) and as the set's selectedIndex, then the row is redrawn.
                    builder.setAdapter(adapter) { dialog, which ->
                        val question = set.questionSet?.get(which)
                        mSelectedQuestions!![set.seqNo - 1] = question!!
                        set.selectedIndex = which
                        updateSecretQuestionView(set)
                        dialog.dismiss()
                    }

                    val dialog = builder.create()
                    dialog.show()
                    // Runs after show, so the keyboard of whatever field had focus is dismissed
                    // while the dialog is up.
                    hideSoftKeyboard()
                    v.isFocusable = true
                    v.isFocusableInTouchMode = true

                }
            }

            v.id == R.id.secret_question_next_button -> {
                // NEXT is enabled only when updateFields found every slot picked and every answer
                // valid.
                loadReviewAndSubmitSecretQuestionsFragment(mSelectedQuestions)
            }

            v.id == R.id.secret_question_cancel_button -> {
                // Cancel is handled as a back press by the activity.
                activity?.onBackPressed()
            }

        }
    }

    private fun hideSoftKeyboard() {
        val activity = requireActivity()
        // With no focused view there is no window token to hide the keyboard from.
        if (activity.currentFocus == null) {
            return
        }

        val inputMethodManager =
            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(activity.currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * Based on the selected question/answer insure that the NEXT button is in the
     * correct state.
     * @param questionsBool boolean for questions section.
     * @param answersBool boolean for answers section.
     */
    private fun setColorForNextBtn(
        questionsBool: Boolean,
        answersBool: Boolean
    ) {
        // The button is enabled only when both flags are true, while the text color is set to
        // white in either state.
        mNextButton.isEnabled = (questionsBool && answersBool)
        context?.let {
            mNextButton.setTextColor(
                ContextCompat.getColor(
                    it,
                    R.color.white
                )
            )
        }
    }

    /**
     * check for question and answer
     * @param selectedQuestion selected option by user.
     * @param answerView selected data entered by user
     * If no question is selected the answer field will be disabled
     */
    private fun checkSelectedQuestion(
        selectedQuestion: SecretQuestion?,
        answerView: EditText
    ) {
        // A row without a pick disables its answer field. A row with a pick enables it and checks
        // the answer length.
        if (selectedQuestion == null) {
            answerView.isEnabled = false
            allQuestionsSelected = false
        } else {
            answerView.isEnabled = true
            // With a minimum of 3, an answer of "ab" clears allAnswersEntered and is not stored;
            // "abc" is copied into the picked question.
            if (StringUtils.isKpBlank(answerView.text.toString()) || answerView.text.length < resources.getInteger(R.integer.secret_questions_answer_min_char)) {
                allAnswersEntered = false
            } else {
                // The question object is shared with mSelectedQuestions and its set's list, so
                // this is how answers reach the review screen.
                selectedQuestion.answerText = answerView.text.toString()
            }
        }
    }

    /**
     * Check every question row against its selected question and answer and
     * update the state of the NEXT button accordingly.
     */
    private fun updateFields() {

        // With no picks array the flags keep their previous values, and the button state is still
        // applied below.
        if (mSelectedQuestions != null) {
            allAnswersEntered = true
            allQuestionsSelected = true
            // Slot i is matched with the row tagged "QS-" plus i + 1, which assumes seqNo values
            // run 1, 2, 3 in step with the array.
            var position = 1
            for (i in mSelectedQuestions!!.indices) {
                val selectedQuestion = mSelectedQuestions!![i]

                val questionRow =
                    mQuestionsContainer.findViewWithTag<ViewGroup>(tagPrefix + position)

                val answer = questionRow.findViewById<EditText>(R.id.secret_question_answer_entry)

                checkSelectedQuestion(selectedQuestion, answer)

                position++
            }
        }
        setColorForNextBtn(allQuestionsSelected, allAnswersEntered)
    }

    /**
     * Needs a valid selectedIndex, since it reads the picked question directly. It is called right
     * after onClick sets that index.
     */
    private fun updateSecretQuestionView(qs: SecretQuestionSet) {
        val questionRow = mQuestionsContainer.findViewWithTag<ViewGroup>(tagPrefix + qs.seqNo)
        val selectQuestionButton =
            questionRow.findViewById<Button>(R.id.secret_question_picker)
        val selectedQuestion = qs.questionSet?.get(qs.selectedIndex)
        val selectedQuestionText = selectedQuestion?.questionText
        selectQuestionButton.text = selectedQuestionText

        val answer = questionRow.findViewById<EditText>(R.id.secret_question_answer_entry)

        // A stored answer is kept and shown again when the question changes. The field is cleared
        // and given its hint only when there is no answer yet.
        if (StringUtils.isKpBlank(selectedQuestion?.answerText)) {
            setAnswerHintText(answer, qs.seqNo)
        } else {
            answer.setText(selectedQuestion?.answerText)
            answer.setSelection(answer.text.length)
        }
        // A freshly picked question always unlocks its answer field, before updateFields runs
        // again.
        answer.isEnabled = true
        // The focus listener is attached only for this requestFocus and removed right after, so
        // later taps on the field do not trigger the delayed keyboard call.
        answer.onFocusChangeListener = this
        answer.requestFocus()
        answer.onFocusChangeListener = null

        // TalkBack hears the select-question phrase filled in with the picked question text.
        val selectQuestionTalkBack = getString(R.string.ada_select_question)
        val formattedTalkbackText = String.format(
            selectQuestionTalkBack,
            selectQuestionButton.text
        )
        selectQuestionButton.contentDescription = formattedTalkbackText
    }


    private fun loadReviewAndSubmitSecretQuestionsFragment(secretQuestions: Array<SecretQuestion?>?) {
        val reviewSecretQuestionsFragment =
            ReviewSecretQuestionsFragment.newInstance(authInterrupt, secretQuestions?.requireNoNulls())
        activity?.let {
            val fragmentManager = it.supportFragmentManager
            // The review screen is added on top of this one and put on the back stack, so back
            // returns here with the rows intact.
            fragmentManager.beginTransaction().add(
                R.id.fragment_container, reviewSecretQuestionsFragment
            ).addToBackStack(null).commit()
        }
    }


    /**
     * Skips the request when the view is null, there is no activity, or the activity is finishing.
     */
    private fun showKeyBoard(v: View?) {
        val activity = activity
        v?.let {
            if (activity != null && !activity.isFinishing) {
                val inputMethodService =
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // SHOW_IMPLICIT asks for the keyboard without forcing it.
                inputMethodService.showSoftInput(it, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }

    /**
     * No toast is shown while the activity is finishing; requireActivity throws if the fragment is
     * detached.
     */
    private fun showToast(resourceId: Int) {
        val activity = requireActivity()
        if (!activity.isFinishing) {
            Toast.makeText(activity, resourceId, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Called from onViewCreated, so requireView is already valid. The navigation icon is tinted
     * white.
     */
    private fun setupToolbar() {
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.secret_questions_title)
        requireView().findViewById<Toolbar>(R.id.toolbar).navigationIcon?.setColorFilter(
            Color.WHITE,
            PorterDuff.Mode.SRC_IN
        )
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            // The toolbar's navigation closes the whole activity, while cancel only goes back.
            activity?.finish()
        }

    }
}
