/*
 * Shows a form where the user enters an organization name, looks up that organization's client key
 * against a per-instance base URL, and passes the key and the typed name to the activity's view
 * model. newInstance stores the base URL in the arguments, and setupViewModel reads it back into
 * baseUrl before building the service the view model calls. onResume wires the submit button and
 * the keyboard Go action to the lookup, and onActivityCreated forwards each result the view model
 * emits.
 */
package com.lorvirix.axon.flask.environmentpicker.provideorganization

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.hideKeyboard
import com.lorvirix.axon.flask.environmentpicker.base.BaseFragment
import com.lorvirix.axon.flask.environmentpicker.di.ResourceProvider
import com.lorvirix.axon.flask.environmentpicker.network.RetrofitFactory

import kotlinx.android.synthetic.main.provide_organization_fragment.*

class ProvideOrganizationFragment : BaseFragment<ProvideOrganizationViewModel>() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.provide_organization_fragment, container, false)
    }

    override fun setupViewModel(): ProvideOrganizationViewModel {
        // With arguments present but no key, baseUrl becomes ""; with no arguments at all, baseUrl
        // stays unassigned.
        arguments?.getString(BASE_URL_KEY, "")?.let {
            baseUrl = it
        }

        val viewModelFactory = ProvideOrganizationViewModelFactory(
                ResourceProvider(requireContext().applicationContext),
                RetrofitFactory.cortexService(baseUrl)
        )
        return ViewModelProviders.of(this, viewModelFactory)[ProvideOrganizationViewModel::class.java]
    }

    override fun showLoading() = loading.show()

    override fun hideLoading() = loading.hide()

    override fun onResume() {
        super.onResume()

        // For a baseUrl of "eu", this shows "eu.platform.example".
        baseUrlView.text = String.format("%s.platform.example", baseUrl)

        buttonSubmit.setOnClickListener {
            buttonSubmit?.hideKeyboard()
            viewModel.retrieveClientKey(organizationView.text.toString())
        }

        // The keyboard is hidden on every editor action, but only Go starts the lookup and returns
        // true to consume the event; any other action returns false and falls through to default
        // handling.
        organizationView.setOnEditorActionListener { textView, id, keyEvent ->
            organizationView?.hideKeyboard()
            if (id == EditorInfo.IME_ACTION_GO) {
                viewModel.retrieveClientKey(organizationView.text.toString())
                true
            } else {
                false
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The organization text is read when the key arrives, not when the lookup was submitted,
        // and an empty key marks an unknown organization.
        viewModel.clientKey.observe(this, Observer {
            activityViewModel.clientKeyRetrieved(it, organizationView.text.toString())
        })
    }

    companion object {
        const val BASE_URL_KEY = "BASE_URL_KEY"

        fun newInstance(baseUrl: String) = ProvideOrganizationFragment().apply {
            arguments = Bundle().apply {
                putString(BASE_URL_KEY, baseUrl)
            }
        }
    }

    lateinit var baseUrl: String
}
