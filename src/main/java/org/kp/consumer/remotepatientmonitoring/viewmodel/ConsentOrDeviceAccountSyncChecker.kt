/*
 * Invoking this suspend function object returns the repository's
 * isCurrentPatientConsentOrDeviceAccountSync value, reached through the view model, typed as Any?.
 */
package org.kp.consumer.remotepatientmonitoring.viewmodel

import kotlinx.coroutines.CoroutineScope

internal class ConsentOrDeviceAccountSyncChecker(private val viewModel: UserViewModel): suspend (CoroutineScope) -> Any?{
    override suspend fun invoke(scope: CoroutineScope): Any? {
        return viewModel.repository.isCurrentPatientConsentOrDeviceAccountSync
    }
}
