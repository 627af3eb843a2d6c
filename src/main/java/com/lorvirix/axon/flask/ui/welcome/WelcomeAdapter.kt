/*
 * Supplies a ViewPager with fragments from an ordered list, by position; the first page survives
 * clearing.
 */
package com.lorvirix.axon.flask.ui.welcome

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import java.util.ArrayList

class WelcomeAdapter(fm: FragmentManager?) : FragmentStatePagerAdapter(fm!!) {

    private val fragments = ArrayList<Fragment>()

    override fun getItem(position: Int): Fragment = fragments[position]

    fun addFragment(fragment: Fragment) {
        fragments.add(fragment)
    }

    fun clearAncillaryFragments() {
        // Removes everything after index 0; an empty list makes subList(1, 0) throw.
        fragments.subList(1, fragments.size).clear()
    }

    override fun getCount() = fragments.size
}
