/*
 * Drives an account verification screen where the user types an email and a PIN, or switches to a
 * mode that requests a new PIN. Field edits flow into VerificationViewModel, and its observed
 * outputs drive button enablement, error dialogs and the final outcome. All clicks are routed
 * through the single onClick. The result is reported to an InitialConfigurationViewModel shared
 * with the host activity, and then the fragment pops itself off the back stack. Listeners and
 * observers are attached in onViewCreated because they look up views through requireView, which
 * throws before the view exists.
 */
package com.lorvirix.axon.flask.ui.verification

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import androidx.activity.addCallback
import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.initialconfiguration.InitialConfigurationViewModel
import com.lorvirix.axon.flask.utils.afterTextChanged
import com.lorvirix.axon.flask.utils.observe
import com.lorvirix.cortex.model.Fault
import org.koin.android.viewmodel.ext.android.sharedViewModel
import org.koin.android.viewmodel.ext.android.viewModel

class VerificationFragment : Fragment(), View.OnClickListener {

    private val viewModel by viewModel<VerificationViewModel>()
    /**
     * The verification view model is scoped to this fragment, while this one is shared with the
     * activity, so the verified or not-verified result outlives the fragment.
     */
    private val initialConfigurationViewModel by sharedViewModel<InitialConfigurationViewModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The callback is bound to this fragment's lifecycle. Pressing back while the fragment is
        // active counts as declining verification: it reports not verified before leaving.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            initialConfigurationViewModel.accountNotVerified()
            findNavController().popBackStack()
        }

        // The inflater is cloned with a themed context so that the layout's fields pick up the
        // white edit-text style. Inflating with a null parent and attachToRoot false means the
        // container's layout params are not applied here.
        return inflater
                .cloneInContext(ContextThemeWrapper(requireActivity(), R.style.Theme_Whitelabel_WhiteEditText))
                .inflate(R.layout.fragment_verification, null, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setOnClickListeners()
        addObservers()

        requireView().findViewById<TextInputEditText>(R.id.email_field).afterTextChanged {
            viewModel.setEmailValue(it)
        }

        requireView().findViewById<TextInputEditText>(R.id.pin_field).afterTextChanged {
            viewModel.setPinValue(it)
            // When the PIN reaches six characters, the soft keyboard is dismissed using the pin
            // field's window token. Each edit, including that sixth character, has already been
            // passed to the view model above.
            if (it.length == 6) {
                val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(requireView().findViewById<TextInputEditText>(R.id.pin_field).windowToken, 0)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Clears any progress indicator left showing by the shared view model once this screen is
        // visible.
        initialConfigurationViewModel.hideProgress()
    }

    private fun addObservers() {
        with(viewModel) {
            this@VerificationFragment.observe(this.study) {
                // no-op
            }
            this@VerificationFragment.observe(this.emailError) {
                onEmailError()
            }
            this@VerificationFragment.observe(this.pinError) {
                onPinError()
            }
            this@VerificationFragment.observe(this.pinVerificationFault) {
                onFault(it)
            }
            this@VerificationFragment.observe(this.pinVerificationSuccess) {
                this@VerificationFragment.onPinVerificationSuccess(it)
            }
            this@VerificationFragment.observe(this.resendPinFault) {
                onFault(it)
            }
            this@VerificationFragment.observe(this.resendPinSuccess) {
                this@VerificationFragment.onResendPinSuccess()
            }
            // Enabled states are decided by the view model, and the buttons are looked up again on
            // every emission.
            this@VerificationFragment.observe(this.resendPinEnableStatus) {
                with(requireView().findViewById<Button>(R.id.resend_pin)) {
                    this.isEnabled = it
                }
            }
            this@VerificationFragment.observe(this.submitButtonEnableStatus) {
                with(requireView().findViewById<Button>(R.id.next)) {
                    this.isEnabled = it
                }
            }
        }
    }

    private fun onEmailError() {
        showErrorModal(getString(R.string.fragment_verification_invalid_email))
    }

    /**
     * Server-side faults from both PIN verification and PIN resend show their own message in the
     * same error dialog.
     */
    private fun onFault(fault: Fault) {
        showErrorModal(fault.message)
    }

    private fun onPinError() {
        showErrorModal(
                getString(R.string.fragment_verification_pin_length_error,
                        VerificationViewModel.PIN_LENGTH.toString()))
    }

    /**
     * A true result records verification and leaves the screen. A false result keeps the user here
     * with an error, so they can retry or request a new PIN.
     */
    private fun onPinVerificationSuccess(isVerified: Boolean) {
        if (isVerified) {
            initialConfigurationViewModel.accountVerified()
            findNavController().popBackStack()
        } else {
            showErrorModal(getString(R.string.fragment_verification_email_pin_not_verified))
        }
    }

    /**
     * After a successful resend, the success dialog is shown and the layout switches back to PIN
     * entry, so the user can type the new PIN.
     */
    private fun onResendPinSuccess() {
        showSuccessModal()
        showValidatePin()
    }

    private fun setOnClickListeners() {
        requireView().findViewById<Button>(R.id.next).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.show_resend_pin).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.resend_pin).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.back).setOnClickListener(this)
    }


    /**
     * Shared by the email, PIN and fault errors, which all use the same failure title. The dialog
     * closes when its button is pressed.
     */
    private fun showErrorModal(error: String) {
        MaterialDialog.Builder(requireContext())
                .title(getString(R.string.activity_verification_pin_fail_title))
                .content(error)
                .theme(Theme.LIGHT)
                .positiveText(getString(R.string.activity_verification_pin_fail_ack))
                .autoDismiss(true)
                .show()
    }

    /**
     * This and showValidatePin toggle the same six views in opposite directions, so any view added
     * to one mode must also be handled in the other. This mode hides PIN entry and shows the
     * resend and back buttons.
     */
    private fun showResendPin() {
        requireView().findViewById<TextInputLayout>(R.id.pin).visibility = View.GONE
        requireView().findViewById<Button>(R.id.next).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.confirm_identity).visibility = View.INVISIBLE
        requireView().findViewById<Button>(R.id.back).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.enter_your_pin).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.resend_pin).visibility = View.VISIBLE
    }

    private fun showSuccessModal() {
        MaterialDialog.Builder(requireContext())
                .title(getString(R.string.activity_verification_pin_success_title))
                .content(R.string.activity_verification_pin_success_text)
                .theme(Theme.LIGHT)
                .positiveText(getString(R.string.activity_verification_pin_success_ack))
                .autoDismiss(true)
                .show()
    }

    private fun showValidatePin() {
        requireView().findViewById<Button>(R.id.next).visibility = View.VISIBLE
        requireView().findViewById<TextInputLayout>(R.id.pin).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.confirm_identity).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.back).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.enter_your_pin).visibility = View.INVISIBLE
        requireView().findViewById<Button>(R.id.resend_pin).visibility = View.GONE
    }

    /**
     * A null view gives a null id, which matches no branch, so nothing happens. The back button
     * here only returns to PIN entry, while the system back press leaves the screen.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.next -> viewModel.verifyInvitationPin()
            R.id.show_resend_pin -> showResendPin()
            R.id.resend_pin -> viewModel.resendPin()
            R.id.back -> showValidatePin()
        }
    }
}
