/*
 * Shows the current study's resources as a swipe-to-refresh list under the study logo and name.
 * Colours come from the view model's study configuration. The list arrives through two observed
 * view-model streams, one for success and one for failure. A swipe turns the spinner on and asks
 * the view model to refresh. Both result handlers turn the spinner off. Tapping a row opens that
 * resource in `FragmentViewerActivity`. Long presses do nothing.
 */
package com.lorvirix.axon.flask.ui.resources

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.utils.ItemClickHelper
import com.lorvirix.axon.flask.models.Resource
import com.lorvirix.axon.flask.ui.FragmentViewerActivity
import com.lorvirix.axon.flask.ui.nav.NavViewModel
import com.lorvirix.axon.flask.ui.resources.resource.ResourceViewerFragment
import com.lorvirix.axon.flask.utils.AppUtils
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.flask.utils.observe
import com.squareup.picasso.Picasso
import org.koin.android.ext.android.getKoin
import org.koin.android.viewmodel.ext.android.getSharedViewModel
import org.koin.android.viewmodel.ext.android.getViewModel

class ResourcesFragment : Fragment(),
    SwipeRefreshLayout.OnRefreshListener {

    /**
     * This view model is scoped to this fragment, while `navViewModel` below is fetched from the
     * hosting activity's store and is shared with it.
     */
    private val viewModel: ResourcesViewModel by lazy {
        getViewModel<ResourcesViewModel>()
    }

    private val navViewModel: NavViewModel by lazy {
        getSharedViewModel<NavViewModel>(from = { activity as ViewModelStoreOwner })
    }

    private val preferences: PatientAppPreferences by lazy {
        getKoin().rootScope.get<PatientAppPreferences>()
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_resources, container, false)
    }

    /**
     * The spinner is set on here and cleared only in `onResourcesDownloaded` or
     * `onResourcesDownloadFailed`, so each refresh relies on one of the two streams emitting.
     */
    override fun onRefresh() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = true
        viewModel.refreshStudyResources()
    }


    override fun onResume() {
        super.onResume()
        // Clears any progress indicator shown through the shared navigation view model when this
        // screen becomes visible.
        navViewModel.hideProgress()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // `loadStudyLogo` calls `requireView`, so it can only run once the view exists, which is
        // why it is called here and not in `onCreateView`.
        loadStudyLogo()
        requireView().apply {
            findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setColorSchemeColors(viewModel.getStudyConfiguration().colorPrimary)
            findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setOnRefreshListener(this@ResourcesFragment)
            findViewById<TextView>(R.id.studyTitle).text = preferences.currentStudyName
            findViewById<TextView>(R.id.studyTitle).setTextColor(viewModel.getStudyConfiguration().colorPrimary)

            val layoutManager = LinearLayoutManager(activity)
            findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
            ItemClickHelper.addTo(findViewById<RecyclerView>(R.id.recyclerView)).setOnItemClickListener(object :
                    ItemClickHelper.OnItemClickListener {
                    override fun onItemClicked(recyclerView: RecyclerView, position: Int, v: View) {
                        // The cast assumes a `ResourcesAdapter` is attached. An empty result sets
                        // the adapter to null, which leaves no rows to click.
                        val adapter = recyclerView.adapter as ResourcesAdapter
                        openResource(adapter.getItem(position))
                    }
                })

            // Long clicks are consumed without any action
            ItemClickHelper.addTo(findViewById<RecyclerView>(R.id.recyclerView)).setOnItemLongClickListener(object :
                    ItemClickHelper.OnItemLongClickListener {
                    override fun onItemLongClicked(recyclerView: RecyclerView, position: Int, v: View): Boolean {
                        return true
                    }
                })

            // Both observers are registered through this fragment's `observe` helper, so the
            // handlers below react to each value the streams emit.
            this@ResourcesFragment.observe<String>(viewModel.resourcesDownloadFailure) {
                onResourcesDownloadFailed(it)
            }

            this@ResourcesFragment.observe<List<Resource>>(viewModel.resourcesDownloadSuccess) {
                onResourcesDownloaded(it)
            }
        }

    }

    /**
     * Uses the study logo saved on the device when the file exists, and otherwise a bundled
     * drawable, so the logo view is never left empty.
     */
    private fun loadStudyLogo() {
        val file = AppUtils.getLocalStudyLogo(context)
        if (file.exists()) {
            Picasso.with(context)
                .load(file)
                .into(requireView().findViewById(R.id.resourcesStudyLogo) as ImageView)
        } else {
            Picasso.with(context)
                .load(R.drawable.flask_loader_color_7)
                .into(requireView().findViewById(R.id.resourcesStudyLogo) as ImageView)
        }
    }

    private fun onResourcesDownloadFailed(errorMessage: String) {
        showToast(errorMessage)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = false
    }

    /**
     * Each successful result builds a new adapter and does not update the old one. Rows take
     * `colorSecondary`, while the title and spinner use `colorPrimary`.
     */
    private fun onResourcesDownloaded(result: List<Resource>) {
        // For an empty result the adapter is removed and the empty-list layout is
        // shown.
        if (result.isNotEmpty()) {
            requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter =
                ResourcesAdapter(
                    requireContext(), result, viewModel.getStudyConfiguration().colorSecondary
                )
            requireView().findViewById<RelativeLayout>(R.id.emptyListLayout).visibility = View.GONE
        } else {
            requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = null
            requireView().findViewById<RelativeLayout>(R.id.emptyListLayout).visibility = View.VISIBLE
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = false
    }

    private fun openResource(resource: Resource) {
        val bundle = Bundle()
        // The viewer fragment receives the whole `Resource` as a Serializable under "resourceKey".
        // The resource title is passed as the viewer's title, and the fragment to show is named by
        // its class name.
        bundle.putSerializable("resourceKey", resource)
        FragmentViewerActivity.startActivity(requireActivity(), resource.title, ResourceViewerFragment::class.java.name, bundle)
    }

    private fun showToast(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

}
