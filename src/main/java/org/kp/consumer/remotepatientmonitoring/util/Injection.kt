/*
 * Lazily builds and caches the repository and database behind the user view model.
 * createUserViewModel asks provideUserRepository, which returns the cached repository or builds
 * one while holding this object's monitor. Building one gets a DAO from the cached RPMDatabase,
 * which is opened on first use. resetRepository wipes and closes the database and drops both
 * caches, so the next provide call opens it again.
 */
package org.kp.consumer.remotepatientmonitoring.util

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.db.RPMDatabase
import org.kp.consumer.remotepatientmonitoring.db.UserEnrollmentProgramDao
import org.kp.consumer.remotepatientmonitoring.repo.IUserRepository
import org.kp.consumer.remotepatientmonitoring.repo.UserRepository
import org.kp.consumer.remotepatientmonitoring.viewmodel.UserViewModel
import org.kp.consumer.remotepatientmonitoring.viewmodel.ViewModelFactory

object Injection {
    private var database: RPMDatabase? = null

    @Volatile
    var userEnrollmentRepository: IUserRepository? = null
        @VisibleForTesting set

    private val lock = Any()

    private fun createLocalDataSource(context: Context) : UserEnrollmentProgramDao {
        val db = database ?: RPMDatabase.getDatabase(context).also { database = it }
        return db.userEnrollmentProgramDao()
    }

    /**
     * Every call builds a new repository and replaces the cached one; provideUserRepository is the
     * path that reuses it.
     */
    fun createUserRepository(context: Context) : UserRepository {
        val userRepository = UserRepository(
            createLocalDataSource(context)
        )
        userEnrollmentRepository = userRepository
        return userRepository
    }

    fun createUserViewModel(owner: ViewModelStoreOwner): UserViewModel {
        // The repository comes from RPMApplication.appContext, not from owner; ViewModelProvider
        // returns the UserViewModel already stored for this owner, if any.
        return ViewModelProvider(
            owner,
            ViewModelFactory(
                provideUserRepository(RPMApplication.appContext)
            )
        ).get(UserViewModel::class.java)
    }

    fun provideUserRepository(context: Context): IUserRepository {
        return synchronized(this) {
            userEnrollmentRepository ?: createUserRepository(context)
        }
    }

    @VisibleForTesting
    fun resetRepository() {
        synchronized(lock) {
            // Rows are deleted before closing, so a database reopened later starts empty.
            database?.apply {
                // clear all tables inside database
                clearAllTables()
                close()
            }
            database = null
            userEnrollmentRepository = null
        }
    }
}
