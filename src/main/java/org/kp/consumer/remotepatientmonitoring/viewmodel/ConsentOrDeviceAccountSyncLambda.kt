/*
 * Callable wrapper that reads the repository's patientConsentOrDeviceAccountSync anew on every
 * invocation.
 */
package org.kp.consumer.remotepatientmonitoring.viewmodel

class ConsentOrDeviceAccountSyncLambda(
    private val viewModel: UserViewModel
) {
    suspend operator fun invoke() =
        viewModel.repository.patientConsentOrDeviceAccountSync
}
