/*
 * Shows a sign-in help screen whose rows open one of these: the forgot-user-ID or forgot-password
 * flow inside this fragment, a call-assistance dialog, or the terms, privacy or self-registration
 * screen in place of the host activity's container. The environment and client info travel in the
 * arguments Bundle built by newInstance and are read back in onCreateView. The click handlers set
 * up in onActivityCreated later pass them on. A user ID found by the forgot-user-ID screen is
 * forwarded to callback, which the host sets through setOnUserIDFoundListener, and the
 * forgot-password screen can hand off to that same forgot-user-ID flow.
 */
package org.kp.mdk.kpconsumerauth.ui

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import org.kp.mdk.kpconsumerauth.R
import org.kp.mdk.kpconsumerauth.model.ClientInfo
import org.kp.mdk.kpconsumerauth.model.EnvironmentConfig

/**
 * A fragment offering sign-in help options.
 * Use the [SignInHelpFragment.newInstance] factory method to create an instance of this fragment.
 */
internal class SignInHelpFragment : Fragment() {
  private lateinit var viewModel: SignInHelpViewModel
  /** Interface for returning UserId if found*/
  var callback: OnUserIDFoundListener? = null

  lateinit var forgotPasswordFragment: ForgotPasswordFragment
  lateinit var forgotUserIdFragment: ForgotUserIDFragment

  /**
   * Assigned anew on each showCallDialog call, so reading it before the first call throws
   * UninitializedPropertyAccessException.
   */
  lateinit var callDialog: AlertDialog

  /**
   * Set only when the arguments carry the matching key; otherwise the first read in a click
   * handler throws, since lateinit fields have no default.
   */
  private lateinit var mEnvironment: EnvironmentConfig
  private lateinit var mClientInfo: ClientInfo

  companion object {
    internal fun newInstance(environment: EnvironmentConfig, clientInfo: ClientInfo): SignInHelpFragment {
      val fragment = SignInHelpFragment()
      val args = Bundle()
      // These keys must match the ones onCreateView reads back.
      args.putSerializable("envConfig", environment)
      args.putSerializable("clientInfo", clientInfo)
      fragment.arguments = args
      return fragment
    }
  }

  private fun navigate(fragment: Fragment) {
    // Works on the activity's fragment manager, replacing the whole activity container rather than
    // stacking a child; the back stack entry lets Back return to this help screen.
    activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.fragment_container, fragment)?.addToBackStack(null)?.commit()
  }

  private fun setupToolbar() {
    requireView().findViewById<Toolbar>(R.id.toolbar).let {
      it.title = getString(R.string.help_page_title)
      it.navigationIcon?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
      it.setNavigationOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
          // Pops the back stack and then finishes the activity, so the toolbar's navigation button
          // leaves the whole activity, not just this screen.
          activity?.supportFragmentManager?.popBackStackImmediate()
          activity?.finish()
        }
      })
    }
  }

  private fun showCallDialog() {
    // Wraps the activity in the library theme so the dialog is styled by KPConsumerAuthTheme
    // whatever theme the host uses.
    val ctw = ContextThemeWrapper(activity, R.style.KPConsumerAuthTheme)
    val builder = AlertDialog.Builder(ctw)
    builder.setTitle(R.string.help_call_assistance)
    builder.setMessage(R.string.help_call_assistance_phone_number)
        .setNegativeButton(R.string.dialog_cancel) { di: DialogInterface, i: Int ->
          di.dismiss()
        }
        .setPositiveButton(R.string.dialog_call) { di: DialogInterface, i: Int ->
          val intent = Intent(Intent.ACTION_DIAL)
          // The trim predicate drops leading and trailing characters at or below a space before
          // the number is put into the tel: URI that ACTION_DIAL opens in the dialer.
          val num = StringBuilder("tel:")
              .append(getString(R.string.help_call_assistance_phone_number).trim { it <= ' ' })
              .toString()
          intent.data = Uri.parse(num)
          startActivity(intent)
        }

    callDialog = builder.create()
    // With outside touches ignored, only the buttons or Back close the dialog.
    callDialog.setCanceledOnTouchOutside(false)
    callDialog.show()
  }


  private fun showForgotPassword(environment: EnvironmentConfig, clientInfo: ClientInfo) {
    forgotPasswordFragment = ForgotPasswordFragment.newInstance(environment, clientInfo)
    // Uses the child fragment manager, so the screen stacks over this fragment, and its back stack
    // entry lets Back remove it.
    childFragmentManager.beginTransaction()
      .add(R.id.fragment_container, forgotPasswordFragment)
      .addToBackStack(null)
      .commit()
    // Lets the forgot-password screen ask for the forgot-user-ID flow, which is then added as a
    // further child on top.
    forgotPasswordFragment.setShowForgotUserID(object : ForgotPasswordFragment.ShowForgotUserIDListener {
      override fun requestShowForgotUserID() {
        showForgotUserID()
      }
    })
  }

  private fun showForgotUserID() {
    // Reads the stored fields, so onCreateView must already have filled them from the arguments.
    forgotUserIdFragment = ForgotUserIDFragment.newInstance(mEnvironment, mClientInfo)
    childFragmentManager.beginTransaction()
      .add(R.id.fragment_container, forgotUserIdFragment)
      .addToBackStack(null)
      .commit()
    forgotUserIdFragment.setOnUserIDFoundListener(object : OnUserIDFoundListener {
      override fun onUserFound(userId: String) {
        callback?.onUserFound(userId)
        // After forwarding the ID (dropped if no callback is set), pops an entry from the parent's
        // fragment manager, not from the child stack.
        fragmentManager?.popBackStack()
      }
    })
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    viewModel = ViewModelProviders.of(this).get(SignInHelpViewModel::class.java)
    setupToolbar()
    requireView().findViewById<TextView>(R.id.faq_forgot_user_id_textview).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        showForgotUserID()
      }
    })

    requireView().findViewById<TextView>(R.id.faq_forgot_password_textview).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        showForgotPassword(mEnvironment, mClientInfo)
      }
    })

    requireView().findViewById<TextView>(R.id.faq_call_assistance_textview).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        showCallDialog()
      }
    })

    requireView().findViewById<TextView>(R.id.faq_terms_and_conditions_textview).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        navigate(TNCFragment())
      }
    })

    requireView().findViewById<TextView>(R.id.faq_privacy_statement_textview).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        navigate(PrivacyPolicyFragment())
      }
    })

    requireView().findViewById<TextView>(R.id.faq_register_textview).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        navigate(SelfRegisterFragment.newInstance(mEnvironment, mClientInfo))
      }
    })

  }

  /**
   * Reads arguments before inflating; a missing key leaves its field unset without error until
   * first use.
   */
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

    arguments?.getSerializable("envConfig")?.let {
      mEnvironment = it as EnvironmentConfig
    }

    arguments?.getSerializable("clientInfo")?.let {
      mClientInfo = it as ClientInfo
    }

    return inflater.inflate(R.layout.kpca_sign_in_help_fragment, container, false)
  }

  // Sets the handler that receives the found user ID
  fun setOnUserIDFoundListener(callback: OnUserIDFoundListener) {
    // Replaces any earlier listener, so only the last one set receives user IDs.
    this.callback = callback
  }

}
