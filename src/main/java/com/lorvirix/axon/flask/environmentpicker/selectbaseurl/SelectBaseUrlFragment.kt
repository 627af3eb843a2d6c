/*
 * Lists the configured base URLs and reports the tapped one to the activity view model. The view
 * model comes from SelectBaseUrlViewModelFactory, and the list is rebuilt from it on each resume.
 */
package com.lorvirix.axon.flask.environmentpicker.selectbaseurl

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.base.BaseFragment
import com.lorvirix.axon.flask.environmentpicker.di.ResourceProvider

class SelectBaseUrlFragment : BaseFragment<SelectBaseUrlViewModel>(){

    companion object {
        fun newInstance(): SelectBaseUrlFragment = SelectBaseUrlFragment()
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.select_base_url_fragment, container, false)

    override fun setupViewModel(): SelectBaseUrlViewModel {
        return ViewModelProviders.of(this, SelectBaseUrlViewModelFactory(ResourceProvider(requireContext()))).get(SelectBaseUrlViewModel::class.java)
    }

    override fun onResume() {
        super.onResume()
        // A new divider is built on each resume but only added when the list has none, so dividers
        // don't stack up.
        val dividerItemDecoration = DividerItemDecoration(requireContext(), LinearLayoutManager.VERTICAL)
        requireView().findViewById<RecyclerView>(R.id.environmentListView).run {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this.context)
            if (itemDecorationCount == 0) addItemDecoration(dividerItemDecoration)
            // viewModel.baseUrls reparses the XML resource on every access, so each resume gets a
            // fresh adapter built from a new parse.
            adapter = BaseUrlAdapter(viewModel.baseUrls) {
                activityViewModel.baseUrlSelected(it)
            }
        }
    }
}
