/*
 * Presents a modal sign-in form and passes its input to ModalSignInViewModel. onCreateView reads
 * the environment, client info and optional instructions text from the arguments that newInstance
 * packs, then inflates the layout. onActivityCreated gets the view model and only then sets the
 * header, toolbar, listeners and LiveData observers, since all of them need both the inflated view
 * and the view model. Manual sign-in, remember-me saving and biometric sign-in each go through the
 * view model, while the terms, privacy and help links push new fragments onto the back stack. The
 * loading LiveData drives the progress bar, and the biometric-error LiveData opens an error
 * dialog.
 */
package org.kp.mdk.kpconsumerauth.ui

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import org.kp.mdk.kpconsumerauth.R
import org.kp.mdk.kpconsumerauth.extension.hideKeyboard
import org.kp.mdk.kpconsumerauth.model.ClientInfo
import org.kp.mdk.kpconsumerauth.model.EnvironmentConfig
import org.kp.mdk.kpconsumerauth.model.LoginMode

class ModalSignInFragment : Fragment() {
    /**
     * Assigned in onActivityCreated, so any listener or observer that touches it must be set up
     * after that assignment.
     */
    lateinit var signInViewModel: ModalSignInViewModel
    /**
     * Set in onCreateView from the "envConfig" argument, which both newInstance overloads supply;
     * it is read only when the sign-in help link is tapped.
     */
    lateinit var environment: EnvironmentConfig
    /**
     * Set in onCreateView from the "clientInfo" argument and passed on to the sign-in help screen.
     */
    lateinit var clientInfo: ClientInfo
    /**
     * Header text: the "instructions" argument when present, else the default interim header; set
     * in onCreateView and shown in onActivityCreated.
     */
    private lateinit var title: String

    /**
     * Swaps the given fragment into fragment_container and records the transaction on the back
     * stack, so Back returns to this form; if the fragment has no activity, nothing happens.
     */
    private fun navigate(presentFragment: Fragment) {
        activity?.supportFragmentManager
            ?.beginTransaction()
            ?.replace(R.id.fragment_container, presentFragment)
            ?.addToBackStack(null)
            ?.commit()
    }

    /**
     * Both observers are bound to viewLifecycleOwner, so they are removed when this fragment's
     * view is destroyed.
     */
    private fun observeViewModels() {
        signInViewModel.hasBiometricError.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(error: Boolean) {
                // Only a true value opens the dialog; false leaves the screen unchanged.
                if (error == true) showBiometricsFailedDialog()
            }
        })
        signInViewModel.isLoading.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(isLoading: Boolean) {
                setProgressBar(isLoading)
            }
        })
    }

    /**
     * Must run after the view exists and signInViewModel is assigned, since every step reads both.
     */
    private fun setClickListeners() {
        // The saved name is filled in and the box ticked before the checkbox listener below is
        // attached, so this prefill does not trigger a save.
        if (signInViewModel.hasSavedRememberMeUserName()) {
            context?.let {
                requireView().findViewById<EditText>(R.id.user_name_edit_text)?.setText(signInViewModel.getSavedRememberMeUserName(it))
                requireView().findViewById<CheckBox>(R.id.checked_remember_me)?.isChecked = true
            }
        }
        requireView().findViewById<Button>(R.id.sign_in_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The bar is shown as soon as the button is tapped; the view model's loading value
                // later shows or hides it through setProgressBar.
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                hideKeyboard()
                val cb = requireView().findViewById<EditText>(R.id.user_name_edit_text).text.toString()
                // Both fields are sent as typed, even when blank, with LoginMode.MANUAL.
                signInViewModel.authenticate(cb, requireView().findViewById<EditText>(R.id.password_edit_text).text.toString(), LoginMode.MANUAL)
            }
        })
        requireView().findViewById<TextView>(R.id.conditions_text_view).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                navigate(TNCFragment())
            }
        })
        requireView().findViewById<TextView>(R.id.privacy_text_view).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                navigate(PrivacyPolicyFragment())
            }
        })
        requireView().findViewById<TextView>(R.id.sign_in_help).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                navigate(SignInHelpFragment.newInstance(environment, clientInfo))
            }

        })
        val cb = requireView().findViewById<CheckBox>(R.id.checked_remember_me) as CheckBox
        cb.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(v: CompoundButton?, isChecked: Boolean) {
                // Ticking saves the current user name only if it is not blank, so ticking with an
                // empty field saves nothing; for example, ticking with "abc" typed saves "abc".
                if (isChecked && requireView().findViewById<EditText>(R.id.user_name_edit_text).text.isNotBlank()) {
                    context?.let{
                        signInViewModel.addRememberMeUserName(it, requireView().findViewById<EditText>(R.id.user_name_edit_text).text.toString())
                    }
                }
                // Unticking clears a previously saved name by storing null; if nothing is saved,
                // it does nothing.
                if (!isChecked && signInViewModel.hasSavedRememberMeUserName()) {
                    context?.let {
                        signInViewModel.addRememberMeUserName(it, null)
                    }
                }
            }
        })

        context?.let {
            // The biometric icon is made visible only when biometrics are ready to use;
            // onActivityCreated may hide it again in the opt-in state.
            if (signInViewModel.isBiometricsAvailable(it)) {
                requireView().findViewById<ImageView>(R.id.biometric_image_view).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.biometric_image_view).setOnClickListener(object: View.OnClickListener{
                    override fun onClick(card: View?) {
                        // The context is read again when the icon is tapped, so a tap after the
                        // fragment detaches does nothing.
                        context?.let {context->
                            showBioDialogOrAuthWithBio(context)
                        }
                    }
                })
            }
        }
    }

    /**
     * A null value matches neither branch and leaves the bar's visibility unchanged.
     */
    private fun setProgressBar(isLoading: Boolean?) {
        if (isLoading == true) {
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        } else if (isLoading == false) {
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }
    }

    /**
     * True only when a non-blank "instructions" argument was passed, which only the three-argument
     * newInstance does.
     */
    private fun isBiometricOptInState(): Boolean {
        return !arguments?.getString("instructions").isNullOrBlank()
    }

    private fun setupToolbar() {
        requireView().findViewById<Toolbar>(R.id.modal_toolbar).setTitle(R.string.sign_in)
        // Tints the back icon white if the toolbar has one; a toolbar without a navigation icon is
        // left untouched.
        requireView().findViewById<Toolbar>(R.id.modal_toolbar).navigationIcon?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        requireView().findViewById<Toolbar>(R.id.modal_toolbar).setNavigationOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
               // Pops the back stack and then finishes the hosting activity, which closes the
               // whole modal flow, not just this screen.
               fragmentManager?.popBackStack()
                activity?.finish()
            }
        })
    }

    /**
     * With no biometric user name stored, only the not-saved dialog is shown. Otherwise the
     * user-name field is filled only when the biometric name equals the remember-me name (both
     * "abc", say), and biometric sign-in starts in either case.
     */
    private fun showBioDialogOrAuthWithBio(context: Context) {
        if (signInViewModel.getUserName(context).isNullOrBlank()) {
            showNoBiometricsSavedDialog()
        } else {
            if (signInViewModel.getUserName(context) == signInViewModel.getSavedRememberMeUserName(context)) {
                requireView().findViewById<EditText>(R.id.user_name_edit_text).setText(signInViewModel.getUserName(context))
            }
            signInViewModel.authenticateWithBiometrics(context)
        }
    }

    private fun showBiometricsFailedDialog() {
        context?.let { context ->
            AlertDialog.Builder(context)
                .setTitle(R.string.sign_in_error)
                .setMessage(R.string.biometrics_error_message)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }

    private fun showNoBiometricsSavedDialog() {
        context?.let { context ->
            AlertDialog.Builder(context)
                .setTitle(R.string.biometrics_not_saved_title)
                .setMessage(R.string.biometrics_not_saved_message)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Obtained here, before setClickListeners and observeViewModels, which both read it; it is
        // scoped to this fragment.
        signInViewModel = ViewModelProviders.of(this).get(ModalSignInViewModel::class.java)

        requireView().findViewById<TextView>(R.id.instructions).setText(title)
        setupToolbar()
        setClickListeners()
        observeViewModels()
        // Runs after setClickListeners, so in the opt-in state the icon is hidden even when
        // biometrics are available.
        if (isBiometricOptInState()) {
            requireView().findViewById<ImageView>(R.id.biometric_image_view).visibility = View.GONE
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // If the argument is missing, the lateinit field stays unset; the cast throws if the
        // stored value is of another type.
        arguments?.getSerializable("envConfig")?.let { envConfig ->
            environment = envConfig as EnvironmentConfig
        }
        
        arguments?.getSerializable("clientInfo")?.let {clientInfo ->
            this.clientInfo = clientInfo as ClientInfo
        }

        // An instructions string that is present but blank still becomes the title, while
        // isBiometricOptInState treats it as absent.
        title = if (arguments?.getString("instructions") != null) arguments?.getString("instructions")!!  else getString(R.string.interim_sign_in_header)
        return inflater.inflate(R.layout.kpca_modal_signin, container, false)
    }

    companion object {
        /**
         * Stores values under the keys onCreateView reads, but leaves out "instructions", so the
         * default header is shown and the biometric icon is not forced hidden.
         */
        fun newInstance(environment: EnvironmentConfig, clientInfo: ClientInfo) : ModalSignInFragment {
            val fragment = ModalSignInFragment()
            val args = Bundle()

            args.putSerializable("envConfig", environment)
            args.putSerializable("clientInfo", clientInfo)
            fragment.arguments = args

            return fragment
        }
        /**
         * Also stores the title under "instructions"; it becomes the header and, when not blank,
         * hides the biometric icon.
         */
        fun newInstance(environment: EnvironmentConfig, clientInfo: ClientInfo, title: String): ModalSignInFragment {
            val fragment = ModalSignInFragment()
            val args = Bundle()

            args.putSerializable("envConfig", environment)
            args.putSerializable("clientInfo", clientInfo)
            args.putString("instructions", title)
            fragment.arguments = args
            return fragment
        }
    }
}
