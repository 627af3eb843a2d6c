/*
 * Builds the ordered list of intro page layouts and decides whether the user may finish the intro.
 * At construction it posts the status bar color and the page list. A location or camera permission
 * page is added only on Android 6.0 or later, and only while that permission is not granted.
 * checkCompleted rechecks both permissions and either finishes the intro or emits a confirmation
 * request. introductionCompleted stores the flag in preferences and signals it to observers.
 */
package com.lorvirix.axon.flask.ui.intro

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Build

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.models.StudyConfiguration
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences

class IntroViewModel(private val context: Application,
                     private val studyRepository: StudyRepository,
                     private val preferences: PatientAppPreferences) : AndroidViewModel(context) {

    val introPages = MutableLiveData<IntArray>()
    val hasBeenIntroduced = SingleLiveEvent<Boolean>()
    val canSkipIntro = MutableLiveData<Boolean>()
    val askForConfirmation = SingleLiveEvent<Unit>()
    val updateStatusBar = MutableLiveData<Int>()

    init {
        // studyConfiguration is a getter with no backing field, so reading it before its
        // declaration works, but it throws when the repository has no configuration.
        updateStatusBar.postValue(studyConfiguration.colorPrimaryDark)
        val pagesList = mutableListOf<Int>()
        pagesList.add(R.layout.fragment_intro1)
        pagesList.add(R.layout.fragment_intro2)
        pagesList.add(R.layout.fragment_intro3)

        if (shouldAskUserPermission()) {
            val locationPermissionGranted = context.packageManager.checkPermission(
                Manifest.permission.ACCESS_FINE_LOCATION, context.packageName) ==
                    PackageManager.PERMISSION_GRANTED
            if (!locationPermissionGranted) {
                pagesList.add(R.layout.fragment_intro_permission_location)
            }

            val cameraPermissionGranted = context.packageManager.checkPermission(
                Manifest.permission.CAMERA, context.packageName) ==
                    PackageManager.PERMISSION_GRANTED
            if (!cameraPermissionGranted) {
                pagesList.add(R.layout.fragment_intro_permission_camera)
            }
            // Example: location granted, camera denied gives pages intro1, intro2, intro3, camera,
            // intro4, with canSkipIntro false. Below API 23 this is never posted.
            canSkipIntro.postValue(locationPermissionGranted && cameraPermissionGranted)
        }

        // The last intro page always comes after any permission pages.
        pagesList.add(R.layout.fragment_intro4)

        introPages.postValue(pagesList.toIntArray())
    }

    private fun shouldAskUserPermission(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    }

    fun checkCompleted() {
        val locationPermissionGranted = context.packageManager.checkPermission(
            Manifest.permission.ACCESS_FINE_LOCATION, context.packageName) ==
                PackageManager.PERMISSION_GRANTED
        val cameraPermissionGranted = context.packageManager.checkPermission(
            Manifest.permission.CAMERA, context.packageName) ==
                PackageManager.PERMISSION_GRANTED

        if (locationPermissionGranted && cameraPermissionGranted) {
            introductionCompleted()
        } else {
            // A missing permission does not finish the intro; observers decide how to confirm.
            askForConfirmation.postValue(Unit)
        }
    }

    fun introductionCompleted() {
        // The flag is stored before observers are notified.
        preferences.hasBeenIntroduced = true
        hasBeenIntroduced.postValue(true)
    }
    val studyConfiguration: StudyConfiguration
        get() = studyRepository.getStudyConfiguration() ?: throw IllegalStateException("studyConfiguration cannot be null.")
}
