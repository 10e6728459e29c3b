/*
 * Holds no state; an empty ViewModel the sign-in help fragment obtains.
 */
package org.kp.mdk.kpconsumerauth.ui

import androidx.lifecycle.ViewModel

class SignInHelpViewModel : ViewModel()
