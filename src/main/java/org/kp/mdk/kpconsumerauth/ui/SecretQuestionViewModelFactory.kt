/*
 * Builds SecretQuestionViewModel with a caller-chosen Executor, which a no-argument construction
 * cannot pass.
 */
package org.kp.mdk.kpconsumerauth.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import org.kp.mdk.kpconsumerauth.util.Executor

/*
 * Factory for non empty constructor ViewModel instance
 */
class SecretQuestionViewModelFactory(
    private val mApplication: Application,
    private val mParam: Executor
) : ViewModelProvider.Factory {

    /**
     * modelClass is not consulted. Each call builds a new SecretQuestionViewModel.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return SecretQuestionViewModel(mApplication, mParam) as T
    }
}
