/*
 * Callable that passes the program id and status fixed at construction to the repository.
 */
package org.kp.consumer.remotepatientmonitoring.viewmodel

class UpdateProgramStatusLambda(
    private val viewModel: UserViewModel,
    private val programId: Int,
    private val status: Int
) {
    /**
     * The block body discards any result of updateProgramStatus, so callers always get Unit.
     */
    suspend operator fun invoke() {
        viewModel.repository.updateProgramStatus(programId, status)
    }
}
