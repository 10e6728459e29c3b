package org.kp.mdk.kpconsumerauth.controller

import org.kp.mdk.kpconsumerauth.model.User
import org.kp.mdk.kpconsumerauth.ui.PreEffectiveMemberFragment

/**
 * Action that shows a pre-effective member fragment for the given user through SessionController.
 */
internal class ShowPemAction(private val user: User) : () -> Unit {

    override fun invoke() {

        SessionController.showFragment(PreEffectiveMemberFragment.newInstance(user))
    }

}
