/*
 * Robolectric tests of the forgotten user id lookup in ForgotUserIDViewModel. lookUp initializes
 * SignInTestSupport and gives a new view model SessionController's shared environment config and
 * client info. It asks with a fixed birth date, number and region and the given last name, and
 * returns the result once forgotUserIdResult is set. "Lee" must find userid rpmuser, and "Nobody"
 * must give an Err carrying the app's error_user_not_found text.
 */
package org.kp.mdk.kpconsumerauth.ui

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.kp.mdk.kpconsumerauth.R
import org.kp.mdk.kpconsumerauth.controller.SessionController
import org.kp.mdk.kpconsumerauth.controller.SignInTestSupport
import org.kp.mdk.kpconsumerauth.controller.SignInTestSupport.drive
import org.kp.mdk.kpconsumerauth.model.Err
import org.kp.mdk.kpconsumerauth.model.Success
import org.kp.mdk.kpconsumerauth.model.error.Error
import org.kp.mdk.kpconsumerauth.model.ForgotUserIdResponse
import org.kp.mdk.kpconsumerauth.model.Result
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ForgotUserIDViewModelTest {

    private fun lookUp(lastName: String): Result<ForgotUserIdResponse, Error> {
        SignInTestSupport.initialize()
        val viewModel = ForgotUserIDViewModel(SignInTestSupport.app)
        viewModel.environmentConfig = SessionController.mEnvironmentConfig
        viewModel.clientInfo = SessionController.mClientInfo
        viewModel.getForgottenUserId("01/15/1970", "11112222", "NCA", lastName)
        drive { viewModel.forgotUserIdResult.value != null }
        // A Result of the other kind makes the caller's cast throw ClassCastException instead of
        // failing an assertion.
        return viewModel.forgotUserIdResult.value!!
    }

    @Test
    fun matchingDetailsFindTheUserId() {
        assertEquals("rpmuser", (lookUp("Lee") as Success).value.userid)
    }

    @Test
    fun unknownDetailsGiveTheUserNotFoundError() {
        assertEquals(SignInTestSupport.app.getString(R.string.error_user_not_found), (lookUp("Nobody") as Err).value.errorDescription)
    }
}
