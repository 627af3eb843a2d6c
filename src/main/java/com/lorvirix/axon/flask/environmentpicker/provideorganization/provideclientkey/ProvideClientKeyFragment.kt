/*
 * Collects a client key for one organization. The submit button hides the keyboard and passes the
 * typed text to the view model, which validates it. The validated key is then handed, together
 * with the organization, to the activity view model. The organization comes in through the
 * arguments bundle that newInstance builds, and it is read when the view model is set up.
 */
package com.lorvirix.axon.flask.environmentpicker.provideorganization.provideclientkey

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.lifecycle.ViewModelProviders
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.base.BaseFragment
import com.lorvirix.axon.flask.environmentpicker.di.ResourceProvider
import com.lorvirix.axon.flask.environmentpicker.hideKeyboard

class ProvideClientKeyFragment : BaseFragment<ProvideClientKeyViewModel>() {
    /**
     * Filled from the arguments in setupViewModel, and stays empty if no arguments were set.
     */
    var organization: String = ""

    companion object {
        const val ORGANIZATION_KEY = "ORGANIZATION_KEY"
        fun newInstance(organization: String): ProvideClientKeyFragment {
            val ef = ProvideClientKeyFragment()
            val bundle = Bundle()
            bundle.putString(ORGANIZATION_KEY, organization)
            ef.arguments = bundle
            return ef
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.provide_client_key_fragment, container, false)

    override fun onResume() {
        super.onResume()

        // Reassigned on every resume; each assignment replaces the previous listener, so the
        // button keeps a single handler.
        requireView().findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
            val buttonView = requireView().findViewById<Button>(R.id.buttonSubmit)
            buttonView.hideKeyboard()
            viewModel.clientKeyProvided(requireView().findViewById<EditText>(R.id.customBaseUrlView).text.toString())
        }

        // Stops a second observer from being added each time the fragment resumes, which would
        // otherwise forward the same key twice.
        if (!viewModel.validatedClientKey.hasObservers()) {
            viewModel.validatedClientKey.observe(this) { clientKey ->
                clientKey?.let { activityViewModel.clientKeyRetrieved(it, organization) }
            }
        }
    }

    override fun setupViewModel(): ProvideClientKeyViewModel {
        arguments?.let { bundle ->
            organization = bundle.getString(ORGANIZATION_KEY, "")
        }
        return ViewModelProviders.of(
            this,
            ProvideClientKeyViewModelFactory(ResourceProvider(requireContext()))
        )
            .get(ProvideClientKeyViewModel::class.java)
    }
}
