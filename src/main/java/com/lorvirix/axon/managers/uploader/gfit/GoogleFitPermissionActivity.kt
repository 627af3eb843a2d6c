/*
 * Shows Google sign-in and the Google Fit permission prompt, then reports whether access was
 * granted. onCreate builds FitnessOptions from the read and write DataType lists passed in the
 * intent. It then asks for permissions at once if an account is already signed in, or signs in
 * first. onActivityResult takes each result to the next step, and every outcome ends in
 * broadcastResult(), which posts true or false to GoogleFitUploader.permissionGranted and closes
 * the activity.
 */
package com.lorvirix.axon.managers.uploader.gfit

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataType
import com.lorvirix.axon.managers.uploader.gfit.model.PermissionAccessType

import org.koin.core.KoinComponent
import org.koin.core.inject

class GoogleFitPermissionActivity : AppCompatActivity(), KoinComponent {

    private val googleFitUtils: GoogleFitUtils by inject()
    private val googleFitRepository: GoogleFitUploader by inject()

    companion object {
        const val REQUEST_OAUTH_CODE = 350
        const val REQUEST_SIGN_IN_CODE = 340
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE stops screenshots and screen recording of this window.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        val lastSignedAccount = GoogleSignIn.getLastSignedInAccount(this)

        // Both lists are keyed by the PermissionAccessType names, so the caller must put its
        // extras under the same keys.
        val readPermissionsTypes = intent?.getParcelableArrayListExtra<DataType>(PermissionAccessType.READ.toString())
        val writePermissionsTypes = intent?.getParcelableArrayListExtra<DataType>(PermissionAccessType.WRITE.toString())

        fitnessOptions = googleFitUtils.buildFitnessOptions(readPermissionsTypes, writePermissionsTypes)

        if (lastSignedAccount != null) {
            requestGoogleFitPermissions(lastSignedAccount, fitnessOptions)
        } else {
            signInToGoogle()
        }
    }

    override fun onStart() {
        super.onStart()
        // If no scopes follow from the requested data types, there is nothing to ask for. Access
        // is reported as denied and the activity closes. fitnessOptions is already set here
        // because onCreate runs first.
        val impliedScopes = fitnessOptions.impliedScopes
        if (impliedScopes == null || impliedScopes.isEmpty()) {
            broadcastResult(false)
        }
    }

    private lateinit var fitnessOptions: FitnessOptions

    private fun broadcastResult(result: Boolean) {
        // postValue is used so that observers get the result even though the activity finishes
        // right after.
        googleFitRepository.permissionGranted.postValue(result)
        finish()
    }


    private fun requestGoogleFitPermissions(account: GoogleSignInAccount, fitnessOptions: FitnessOptions) {
        GoogleSignIn.requestPermissions(
            this,
            REQUEST_OAUTH_CODE,
            account,
            fitnessOptions
        )
    }

    /**
     * Sign in to Google using [GoogleSignInOptions]
     */
    private fun signInToGoogle() {
        val googleSignInClient = GoogleSignIn.getClient(
            this,
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()
        )

        startActivityForResult(googleSignInClient.signInIntent, REQUEST_SIGN_IN_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQUEST_OAUTH_CODE -> {
                // Any result other than RESULT_OK, including the user cancelling the dialog,
                // counts as permission denied.
                val result = resultCode == Activity.RESULT_OK
                broadcastResult(result)
            }
            REQUEST_SIGN_IN_CODE -> {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                if (task != null) {
                    try {
                        // Throws ApiException when sign-in failed or was cancelled, and that case
                        // is reported as denied.
                        val account = task.getResult(ApiException::class.java)
                        requestGoogleFitPermissions(account!!, fitnessOptions)
                    } catch (e: ApiException) {
                        e.printStackTrace()
                        broadcastResult(false)
                    }
                } else {
                    broadcastResult(false)
                }
            }
        }
    }
}
