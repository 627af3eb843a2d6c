/*
 * Lets the user type a full environment URL, checks it in ProvideCustomBaseUrlViewModel, and on
 * success passes the stripped environment name to activityViewModel. A submit tap hides the
 * keyboard and sends the EditText text to the view model. A valid entry comes back through
 * validatedBaseUrl to validatedBaseUrlObserver, while an invalid one only sets the view model's
 * message. The click listener and the observer are attached in onResume, when the view is sure to
 * exist.
 */
package com.lorvirix.axon.flask.environmentpicker.selectbaseurl.providecustombaseurl

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.base.BaseFragment
import com.lorvirix.axon.flask.environmentpicker.di.ResourceProvider
import com.lorvirix.axon.flask.environmentpicker.hideKeyboard

class ProvideCustomBaseUrlFragment : BaseFragment<ProvideCustomBaseUrlViewModel>() {

    companion object {
        fun newInstance() = ProvideCustomBaseUrlFragment()
    }

    /**
     * One observer instance is kept as a field, so re-observing with the same owner on each
     * onResume is ignored by LiveData and adds no duplicate.
     */
    private val validatedBaseUrlObserver = Observer<String> { validatedBaseUrl ->
        validatedBaseUrl?.let {
            activityViewModel.customBaseUrlProvided(it)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.provide_custom_base_url_fragment, container, false)

    /**
     * ViewModelProviders scopes the view model to this fragment, so the factory runs only when no
     * instance exists yet.
     */
    override fun setupViewModel(): ProvideCustomBaseUrlViewModel =
        ViewModelProviders
            .of(
                this,
                ProvideCustomBaseUrlViewModelFactory(
                    ResourceProvider(
                        requireContext()
                    )
                )
            )
            .get(ProvideCustomBaseUrlViewModel::class.java)

    override fun onResume() {
        super.onResume()

        requireView().findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
            requireView().findViewById<Button>(R.id.buttonSubmit).hideKeyboard()
            viewModel.customBaseUrlProvided(requireView().findViewById<EditText>(R.id.customBaseUrlView).text.toString())
        }
        viewModel.validatedBaseUrl.observe(this, validatedBaseUrlObserver)
    }
}
