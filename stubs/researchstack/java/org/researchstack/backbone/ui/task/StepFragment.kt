/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.ui.task

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

/** Hosts the view of the step TaskActivity is showing, so steps can add child fragments. */
class StepFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = (activity as? TaskActivity)?.currentView ?: FrameLayout(inflater.context)
        (view.parent as? ViewGroup)?.removeView(view)
        return view
    }
}
