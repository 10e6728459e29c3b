/*
 * Contract for a suspending callback that receives a user name and password.
 */
package org.kp.mdk.kpconsumerauth.ui

interface SignInHandler
{
    suspend fun onCredentialsReceived(userName: String, password: String)
}
