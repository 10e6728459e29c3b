/*
 * Backs a secret-question screen. It loads the question sets once through a repository and exposes
 * them, a loading flag and toast messages as LiveData for the UI to observe. The load is passed to
 * the Executor delegate's launchIO, and its results are written back on the main dispatcher. It
 * also supplies an InputFilter that drops characters outside a fixed set and signals a toast when
 * it does.
 */
package org.kp.mdk.kpconsumerauth.ui

import android.app.Application
import android.text.InputFilter
import android.text.Spanned
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.kp.mdk.kpconsumerauth.model.ClientInfo
import org.kp.mdk.kpconsumerauth.model.EnvironmentConfig
import org.kp.mdk.kpconsumerauth.model.SecretQuestionSet
import org.kp.mdk.kpconsumerauth.repository.SecretQuestionRepository
import org.kp.mdk.kpconsumerauth.util.Executor
import org.kp.mdk.kpconsumerauth.util.ExecutorImpl

open class SecretQuestionViewModel constructor(
    application: Application,
    private val delegate: Executor = ExecutorImpl()
) : AndroidViewModel(application), Executor by delegate {
    // Characters allowed in an answer: letters, digits, space, newline, hyphen,
    // apostrophe, double quote, period, comma, question mark and * @ # $ % ^ & + = ) ( : ; / !
    private val allowedCharacters = "-A-Za-z0-9 '\".,?\n*@#$%^&+=)(:;/!"
    /**
     * Matches only when every character of the input is in the allowed set. For example "Hi
     * there?" matches but "a~b" does not. The leading hyphen in the set is a literal.
     */
    private val allowedCharactersExpr = StringBuilder().append('[').append(allowedCharacters).append("]+").toString()
    /**
     * The negated set finds each run of disallowed characters, so replacing them with "" turns
     * "a~~b" into "ab".
     */
    private val mMatchingPattern: Pattern = Pattern.compile(StringBuilder().append("[^").append(allowedCharacters).append("]+").toString())
    val invalidCharacter = "invalidCharacter"
    private var secretQuestions: MutableLiveData<List<SecretQuestionSet>>? = null
    private var isLoadingLiveData: MutableLiveData<Boolean> = MutableLiveData()
    private var showToastLiveData: MutableLiveData<String> = MutableLiveData()

    private fun getSecretQuestionsResult(environmentConfig: EnvironmentConfig, clientInfo: ClientInfo) {
        // Set before the async load starts, and cleared on the main thread once the result
        // arrives.
        isLoadingLiveData.value = true

        val secretQuestionRepository = createRepository()
        launchIO {
            val secretQuestionResult =
                secretQuestionRepository.getSecretQuestions(environmentConfig, clientInfo)

            withContext(Dispatchers.Main) {
                // secretQuestions is always created by getSecretQuestions before this runs. A null
                // result posts null to observers.
                secretQuestions?.value = secretQuestionResult?.questions
                isLoadingLiveData.value = false
            }
        }

    }

    fun addInputFilter(): InputFilter {
        return InputFilter { source, _, _, _, _, _ ->
            val inputValue = source.toString()
            // Empty source, as when text is deleted, passes through untouched.
            if (inputValue.isNotEmpty() && !Regex(allowedCharactersExpr).matches(inputValue)) {
                // There is an invalid character in input
                showToastLiveData.value = invalidCharacter
                // Multi-character input, such as a paste, keeps its allowed characters. A single
                // bad character is rejected outright.
                return@InputFilter if (inputValue.length > 1) {
                    // String has more than 1 character or it is a selection of text
                    mMatchingPattern.matcher(inputValue).replaceAll("")
                } else {
                    // Single character input
                    ""
                }
            }
            source
        }
    }

    open fun createRepository(): SecretQuestionRepository {
        return SecretQuestionRepository()
    }

    // Loads the secret questions on first access
    fun getSecretQuestions(environmentConfig: EnvironmentConfig,
        clientInfo: ClientInfo
    ): LiveData<List<SecretQuestionSet>> {
        // Only the first call starts a load. Later calls, even with different arguments, return
        // the same LiveData.
        if (secretQuestions == null) {
            secretQuestions = MutableLiveData()
            // Wrapping the asynchronous call into a local method
            getSecretQuestionsResult(environmentConfig, clientInfo)
        }
        return secretQuestions as LiveData<List<SecretQuestionSet>>
    }

    fun getShowToast() : LiveData<String> {
        return showToastLiveData
    }

    fun isLoading() : LiveData<Boolean> {
        return isLoadingLiveData
    }
}
