/*
 * When invoked, inserts the given enrollment program through the repository's enrollment DAO. The
 * invoke is a suspend function, so it must be called from a coroutine.
 */
package app.user

import org.kp.consumer.remotepatientmonitoring.entity.UserEnrollmentProgram
import org.kp.consumer.remotepatientmonitoring.repo.UserRepository

class AddUserCoroutine(
    private val repository: UserRepository,
    private val program: UserEnrollmentProgram
) {

    suspend operator fun invoke() {
        repository.enrollmentDao.insertUser(program)
    }
}
