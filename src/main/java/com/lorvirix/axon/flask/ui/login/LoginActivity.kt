/*
 * Hosts the login screen: it lets the fragment in R.id.content consume back presses, and skips
 * inflating its layout when willRedirectToLaunchActivity reports a redirect.
 */
package com.lorvirix.axon.flask.ui.login

import android.os.Bundle

import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.StyledAppCompatActivity
import com.lorvirix.axon.flask.ui.extensions.willRedirectToLaunchActivity
import com.lorvirix.axon.flask.ui.nav.NavActivity

class LoginActivity : StyledAppCompatActivity() {

    override fun onBackPressed() {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.content)
        if (currentFragment is NavActivity.OnBackPressedListener) {
            // A false result falls through to the default back handling; a true result ends the
            // press here.
            if (!currentFragment.onBackPressed()) {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning before setContentView leaves the activity without its login layout while the
        // redirect happens.
        if (willRedirectToLaunchActivity(savedInstanceState)) {
            return
        }
        setContentView(R.layout.activity_login)
    }
}
