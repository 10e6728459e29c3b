/*
 * Looks up a forgotten user ID from four identity fields and publishes the repository's Result
 * through forgotUserIdResult. environmentConfig and clientInfo are lateinit and must be set before
 * getForgottenUserId runs, because getRepository reads both to build a new Dagger component on
 * every call. The lookup itself runs on the IO dispatcher.
 */
package org.kp.mdk.kpconsumerauth.ui

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.kp.mdk.kpconsumerauth.di.CoreModule
import org.kp.mdk.kpconsumerauth.di.DaggerMainComponent
import org.kp.mdk.kpconsumerauth.model.ClientInfo
import org.kp.mdk.kpconsumerauth.model.EnvironmentConfig
import org.kp.mdk.kpconsumerauth.model.ForgotUserIdResponse
import org.kp.mdk.kpconsumerauth.model.ForgotUserInfo
import org.kp.mdk.kpconsumerauth.model.Result
import org.kp.mdk.kpconsumerauth.model.error.Error
import org.kp.mdk.kpconsumerauth.repository.ForgotUserIdRepository

class ForgotUserIDViewModel(application: Application) : AndroidViewModel(application) {
  lateinit var environmentConfig: EnvironmentConfig
  private val forgotUserIdResultLiveData: MutableLiveData<Result<ForgotUserIdResponse, Error>> =
    MutableLiveData()

  val forgotUserIdResult: LiveData<Result<ForgotUserIdResponse, Error>>
    get() = forgotUserIdResultLiveData

  lateinit var clientInfo: ClientInfo

  /**
   * Each call creates a new component and repository, so config changes take effect on the next
   * lookup.
   */
  private fun getRepository(): ForgotUserIdRepository {
    return DaggerMainComponent.builder()
      .coreModule(
        CoreModule(
          getApplication(),
          environmentConfig,
          clientInfo
        )
      )
      .build().forgotUserIdRepository
  }

  fun getForgottenUserId(
    dateOfBirth: String,
    medicalRecordNumber: String,
    regionCode: String,
    lastName: String
  ) {
    val forgotUserInfo =
      ForgotUserInfo(dateOfBirth, medicalRecordNumber, regionCode, lastName)
    val repository = getRepository()
    CoroutineScope(Dispatchers.IO).launch {
      val result = repository.getUserId(forgotUserInfo)
      // Whatever Result the repository returns, error included, is posted to observers from a
      // Main-dispatcher coroutine.
      CoroutineScope(Dispatchers.Main).launch {
        forgotUserIdResultLiveData.postValue(result)
      }
    }
  }
}
