/*
 * Empty view model with no state; the unknown-interrupt screen only obtains it.
 */
package org.kp.mdk.kpconsumerauth.ui

import androidx.lifecycle.ViewModel

class UnknownInterruptViewModel : ViewModel()
