/*
 * Shows the studies of one organization, fetched through a service built from the base URL and
 * client key passed in the arguments. The user can narrow the list with a text filter, and a
 * tapped study is reported to activityViewModel. newInstance stores the three strings in the
 * arguments bundle, and setupViewModel reads them back before it creates the service and the view
 * model. Each onResume starts a new fetch, builds a new adapter and subscribes it to
 * studiesFiltered, which both the fetch and the filter update.
 */
package com.lorvirix.axon.flask.environmentpicker.selectstudy

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.afterTextChanged
import com.lorvirix.axon.flask.environmentpicker.base.BaseFragment
import com.lorvirix.axon.flask.environmentpicker.di.ResourceProvider
import com.lorvirix.axon.flask.environmentpicker.model.Study
import com.lorvirix.axon.flask.environmentpicker.network.RetrofitFactory

class SelectStudyFragment : BaseFragment<SelectStudyViewModel>() {

    var baseUrl: String = ""
    var clientKey: String = ""
    var organization: String = ""

    companion object {
        const val BASE_URL_KEY = "BASE_URL_KEY"
        const val CLIENT_KEY = "CLIENT_KEY"
        const val ORGANIZATION_KEY = "ORGANIZATION_KEY"
        fun newInstance(baseUrl: String, clientKey: String, organization: String): SelectStudyFragment {
            val bundle = Bundle()
            bundle.putString(BASE_URL_KEY, baseUrl)
            bundle.putString(CLIENT_KEY, clientKey)
            bundle.putString(ORGANIZATION_KEY, organization)
            val fragment = SelectStudyFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * requireView throws when the fragment has no view, so these loading hooks only work while the
     * view exists.
     */
    override fun showLoading() {
        requireView().findViewById<ContentLoadingProgressBar>(R.id.loading).show()
    }

    override fun hideLoading() {
        requireView().findViewById<ContentLoadingProgressBar>(R.id.loading).hide()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.select_study_fragment, container, false)

    override fun setupViewModel(): SelectStudyViewModel {
        // The fields must be filled here, before RetrofitFactory.cortexService reads baseUrl and
        // clientKey; a missing key leaves the empty string.
        arguments?.let {
            baseUrl = it.getString(BASE_URL_KEY, "")
            clientKey = it.getString(CLIENT_KEY, "")
            organization = it.getString(ORGANIZATION_KEY, "")
        }

        return ViewModelProviders
            .of(
                this,
                SelectStudyViewModelFactory(
                    ResourceProvider(
                        requireContext()
                    ), RetrofitFactory.cortexService(
                        baseUrl, clientKey
                    )
                )
            )
            .get(SelectStudyViewModel::class.java)
    }

    override fun onResume() {
        super.onResume()

        val itemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)

        // Runs on every resume, so coming back to the screen reloads the list from the service.
        viewModel.getStudies(organization)

        val adapter = StudyAdapter {
            activityViewModel.studySelected(it)
        }
        with(requireView().findViewById<RecyclerView>(R.id.studyListView)) {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context)
            // The RecyclerView keeps its decorations across resumes, so adding one only when none
            // exist stops the dividers from stacking.
            if (itemDecorationCount == 0) addItemDecoration(itemDecoration)
            this.adapter = adapter
        }

        // Filtering works on the list already loaded and sends no new request. The watcher is
        // added once per view, as the tag tells.
        val filterView = requireView().findViewById<EditText>(R.id.filter)
        if (filterView.tag == null) {
            filterView.tag = true
            filterView.afterTextChanged {
                viewModel.filter(it)
            }
        }

        // A new adapter and a new observer lambda are made on every resume. Removing the old
        // observers first leaves only the current adapter subscribed.
        viewModel.studiesFiltered.removeObservers(this)
        viewModel.studiesFiltered.observe(this, Observer<List<Study>> {
            adapter.setStudies(it)
        })
    }
}
