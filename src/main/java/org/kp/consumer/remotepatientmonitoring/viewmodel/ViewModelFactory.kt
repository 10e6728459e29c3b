/*
 * Factory that returns a UserViewModel built on the repository given to the constructor.
 */
package org.kp.consumer.remotepatientmonitoring.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import org.kp.consumer.remotepatientmonitoring.repo.IUserRepository

/**
 * Builds the UserViewModel on the given repository.
 */
class ViewModelFactory(private val repository: IUserRepository) : ViewModelProvider.Factory {
    /**
     * modelClass is not consulted; every request gets a UserViewModel, cast to T without a check.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = UserViewModel(repository) as T
}
