/*
 * Shows the final leave-study screen: the layout is inflated, the done button is styled from the
 * study configuration held by the activity-scoped main view model, and tapping it closes the
 * hosting activity.
 */
package com.lorvirix.axon.flask.ui.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.main.MainViewModel
import kotlinx.android.synthetic.main.fragment_leave_study.*
import org.koin.android.viewmodel.ext.android.sharedViewModel

class LeaveStudyFragment : Fragment() {

    /**
     * Koin's sharedViewModel returns the activity's instance, so this reads the same configuration
     * the other screens use.
     */
    private val mainViewModel: MainViewModel by sharedViewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_leave_study, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val studyConfiguration = mainViewModel.getStudyConfiguration()

        doneButton.background = studyConfiguration.lightBlueButtonDrawable
        doneButton.setTextColor(studyConfiguration.whiteToSecondaryColorStateList)

        doneButton.setOnClickListener {
            // Finishes the whole activity instead of popping this fragment, so the user leaves
            // every screen it hosts.
            requireActivity().finish()
        }
    }
}
