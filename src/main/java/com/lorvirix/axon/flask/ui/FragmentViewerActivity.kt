/*
 * Shows one fragment, chosen by class name from the intent extras, under a toolbar titled from the
 * extras. The companion builds the launch intent from a title, a fragment class name and an
 * optional argument bundle, then starts it with or without a request code. On a fresh start,
 * onCreate reads those extras and adds the fragment to the container. The base class applies the
 * stored locale and the study colors.
 */
package com.lorvirix.axon.flask.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.lorvirix.axon.flask.R

class FragmentViewerActivity : StyledAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment_viewer)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        title = intent.extras?.getString(EXTRA_TITLE)

        val fragmentName = intent.extras?.getString(EXTRA_FRAGMENT_NAME)
        // Arguments are read only when the key was put, so a missing bundle reaches the fragment
        // as null.
        val bundle: Bundle? = if (intent.hasExtra(EXTRA_ARGUMENTS)) {
            intent.extras?.getBundle(EXTRA_ARGUMENTS)
        } else
            null
        // On recreation the fragment manager restores the fragment it already holds, so adding
        // another would duplicate it; the title above is still set.
        if (savedInstanceState != null) return
        val fragment = Fragment.instantiate(this, fragmentName ?: "", bundle)
        supportFragmentManager.beginTransaction().add(R.id.container, fragment).commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow finishes this activity, returning to whichever activity launched it.
            android.R.id.home -> {
                finish()
                true
            }
            else -> false
        }
    }

    companion object {

        const val EXTRA_TITLE = "extra_title"

        const val EXTRA_FRAGMENT_NAME = "extra_fragment_name"

        const val EXTRA_ARGUMENTS = "extra_arguments"

        fun startActivity(context: Activity, title: String, fragmentName: String, arguments: Bundle? = null) {
            context.startActivity(getIntent(context, title, fragmentName, arguments))
        }

        fun startActivityForResult(
            context: Activity,
            title: String,
            fragmentName: String,
            arguments: Bundle? = null,
            requestCode: Int) {
            // The result comes back to the calling activity's onActivityResult with this
            // requestCode.
            context.startActivityForResult(getIntent(context, title, fragmentName, arguments), requestCode)
        }

        fun getIntent(context: Activity,
                      title: String,
                      fragmentName: String,
                      arguments: Bundle? = null) : Intent{
            val intent = Intent(context, FragmentViewerActivity::class.java)
            intent.putExtra(EXTRA_TITLE, title)
            intent.putExtra(EXTRA_FRAGMENT_NAME, fragmentName)
            // A null bundle leaves the key out, which matches the hasExtra check in onCreate.
            if (arguments != null) {
                intent.putExtra(EXTRA_ARGUMENTS, arguments)
            }
            return intent
        }
    }
}
