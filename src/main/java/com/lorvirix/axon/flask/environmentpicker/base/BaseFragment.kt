/*
 * Base fragment that sets up a view model of type T and the activity-scoped
 * EnvironmentSelectionViewModel, then shows each message as a long toast and switches loading
 * through showLoading and hideLoading. setupViewModel runs in onCreate only to fix the view model
 * class. onActivityCreated then swaps in the provider's instance, so viewModel is only usable from
 * there on.
 */
package com.lorvirix.axon.flask.environmentpicker.base

import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.lorvirix.axon.flask.environmentpicker.EnvironmentSelectionViewModel

abstract class BaseFragment<T :  BaseViewModel> : Fragment() {

    /**
     * Optional factory for the fragment-scoped provider; it takes effect only if set before
     * onActivityCreated runs.
     */
    var factory: ViewModelProvider.Factory? = null
    lateinit var viewModel: T
    lateinit var activityViewModel: EnvironmentSelectionViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        viewModel = setupViewModel()
        super.onCreate(savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        activity?.let {
            activityViewModel = ViewModelProviders.of(it).get(EnvironmentSelectionViewModel::class.java)
        }

        val provider = ViewModelProviders.of(this, factory)

        // Replace the instance from setupViewModel() with the provider-managed one of the same class
        viewModel = provider.get(viewModel::class.java)
        viewModel.message.observe(this, Observer {
            Toast.makeText(context, it, Toast.LENGTH_LONG).show()
        })

        viewModel.loading.observe(this, Observer {
            // Only true shows the loader; false or null hides it.
            if (it == true)
                showLoading()
            else
                hideLoading()
        })
    }

    abstract fun setupViewModel(): T

    open fun showLoading() {

    }

    open fun hideLoading() {

    }
}
