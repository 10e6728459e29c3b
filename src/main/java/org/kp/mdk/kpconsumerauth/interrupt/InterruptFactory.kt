/*
 * Chooses the fragment that presents an AuthInterrupt, based only on its interrupt type. The three
 * terms-and-conditions types share one acceptance fragment. Every type without its own branch,
 * such as BREACH_NOTICE, EMPTY, FIRST_TIME_SIGNON or CLEARED, gets the unknown-interrupt fragment.
 */
package org.kp.mdk.kpconsumerauth.interrupt

import org.kp.mdk.kpconsumerauth.model.ClientInfo
import org.kp.mdk.kpconsumerauth.model.EnvironmentConfig
import org.kp.mdk.kpconsumerauth.ui.AcceptTNCInterruptFragment
import org.kp.mdk.kpconsumerauth.ui.EmailMismatchInterruptFragment
import org.kp.mdk.kpconsumerauth.ui.InterruptFragment
import org.kp.mdk.kpconsumerauth.ui.SecretQuestionsInterruptFragment
import org.kp.mdk.kpconsumerauth.ui.StayInTouchInterruptFragment
import org.kp.mdk.kpconsumerauth.ui.TempPasswordInterruptFragment
import org.kp.mdk.kpconsumerauth.ui.UnknownInterruptFragment

object InterruptFactory {
  fun getInterrupt(authInterrupt: AuthInterrupt, environmentConfig: EnvironmentConfig, clientInfo: ClientInfo): InterruptFragment =
      when (authInterrupt.interruptType) {
        InterruptType.STAY_IN_TOUCH -> StayInTouchInterruptFragment.newInstance(authInterrupt)
        InterruptType.TNC_MUST_ACCEPT_NEW_VERSION,
        InterruptType.TNC_NOT_ACCEPTED,
        InterruptType.TNC_365 -> AcceptTNCInterruptFragment.newInstance(authInterrupt)
        InterruptType.TEMP_PWD -> TempPasswordInterruptFragment.newInstance(authInterrupt)
        InterruptType.EMAIL_MISMATCH -> EmailMismatchInterruptFragment.newInstance(authInterrupt)
        // Only this branch uses environmentConfig and clientInfo; every other fragment is built
        // from the AuthInterrupt alone.
        InterruptType.SECRET_QUESTIONS -> SecretQuestionsInterruptFragment.newInstance(authInterrupt, environmentConfig, clientInfo)
        else -> UnknownInterruptFragment.newInstance(authInterrupt)
      }
}
