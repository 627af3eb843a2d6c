/*
 * Runs the app's first-run setup as a state machine. ConfigEvent turns each event into the next
 * ConfigState, which is posted to configState, relayed through configStateMediator once onCreate
 * has run, and handled by onStateChanged. Each state shows a localized progress message and then
 * either does work itself (reading stored or manifest settings, initializing MDAxon, downloading
 * the study, its resources and public images, choosing a locale) or fires a one-shot event asking
 * the UI for a screen. Repository results arrive through the mediators and feed further events
 * back into configState, as do UI callbacks such as accountVerified or
 * processWelcomeUserInteraction.
 */
package com.lorvirix.axon.flask.ui.initialconfiguration

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.android.gms.tasks.OnSuccessListener
import com.lorvirix.axon.MDAxon
import com.lorvirix.axon.callbacks.SuccessOrFaultCallback
import com.lorvirix.axon.flask.FlaskApplication
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.models.StudyConfiguration
import com.lorvirix.axon.flask.repositories.AssetsRepository
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.ui.welcome.WelcomeFragment
import com.lorvirix.axon.flask.utils.MDLog
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.model.AxonConfig
import com.lorvirix.axon.model.study.Study
import com.lorvirix.cortex.model.Fault
import java.util.Locale

class InitialConfigurationViewModel(private val context: Application,
                                    private val axon: MDAxon,
                                    private val studyRepository: StudyRepository,
                                    private val assetsRepository: AssetsRepository,
                                    private val userRepository: UserRepository,
                                    private val preferences: PatientAppPreferences,
                                    private val configEvent: ConfigEvent) : AndroidViewModel(context) {

    /**
     * Set only in fetchStudyInformation and read by choosePreferredLocale, so STUDY_DOWNLOAD must
     * complete before CHOOSE_PREFERRED_LOCALE is handled, otherwise the lateinit access throws.
     */
    lateinit var study: Study
    /**
     * Pending invitation token; onCreate replays it instead of starting with init, and every
     * locale path passes it to localeAvailable.
     */
    private var token: String? = null
    /**
     * Starts at INITIAL_LOAD and is what retry() posts and what invitationTokenReceived receives,
     * so a retry restarts from the stored-configuration check.
     */
    private var retryState = ConfigState.INITIAL_LOAD
    /**
     * Raw state input. Every step posts here with postValue, so delivery happens later on the main
     * thread, and several posts made before delivery collapse to the last one.
     */
    val configState = MutableLiveData<ConfigState>()
    /**
     * Mirrors configState and also runs onStateChanged. A MediatorLiveData forwards its sources
     * only while it has an active observer, so the UI must observe this field for the state
     * machine to advance.
     */
    val configStateMediator = MediatorLiveData<ConfigState>()
    /**
     * This and the next two mediators exist to keep repository LiveData observed; their results
     * only arrive while the UI observes them.
     */
    val assetsMediator = MediatorLiveData<AssetsRepository.AssetDownloadStatus>()
    val resourcesMediator = MediatorLiveData<Study>()
    val studyMediator = MediatorLiveData<Study>()
    val launchEnvPicker = SingleLiveEvent<Unit>()
    val launchVerification = SingleLiveEvent<Unit>()
    val restartActivity = SingleLiveEvent<Unit>()
    val joinStudy = SingleLiveEvent<Unit>()
    val launchLogin = SingleLiveEvent<Unit>()
    val launchIntro = SingleLiveEvent<Unit>()
    val launchWelcome = SingleLiveEvent<Unit>()
    val launchLanguageSelection = SingleLiveEvent<Unit>()
    val closeInitialFlow = SingleLiveEvent<Unit>()
    val message = SingleLiveEvent<String>()
    val error = SingleLiveEvent<String>()
    val showProgress = SingleLiveEvent<String>()
    val hideProgress = SingleLiveEvent<Unit>()

    /**
     * Plain MutableLiveData rather than a one-shot event, so the final state remains readable by
     * observers attached after it was posted.
     */
    val configurationDoneLogin = MutableLiveData<ConfigState>()
    val configurationDoneJoinStudy = MutableLiveData<ConfigState>()


    /**
     * Both verification callbacks post whatever state ConfigEvent returns, and onStateChanged
     * continues the flow from there.
     */
    fun accountNotVerified() {
        configState.postValue(configEvent.accountNotVerified(false))
    }

    fun accountVerified() {
        configState.postValue(configEvent.accountVerified())
    }

    /**
     * Read from the repository on every access; nothing is held in this class.
     */
    val studyConfiguration: StudyConfiguration?
        get() = studyRepository.getStudyConfiguration()


    fun hideProgress() {
        hideProgress.postValue(Unit)
    }

    /**
     * Passes login and join history so ConfigEvent can choose the next step after the intro.
     */
    fun introDisplayed() {
        configState.postValue(configEvent.introDisplayed(userRepository.hasBeenLoggedIn(), userRepository.hasJoinedStudy()))
    }

    /**
     * The token is stored first so that it is still available to choosePreferredLocale and to a
     * later onCreate after this state is handled.
     */
    fun invitationTokenReceivedFromNewIntent(token: String) {
        setInviteToken(token)
        configState.postValue(configEvent.invitationTokenReceived(configState.value, retryState, token))
    }

    fun loginCanceled() {
        configState.postValue(configEvent.loginCanceled())
    }

    /**
     * Removal must come first: MediatorLiveData throws if a source already present is added again
     * with a different observer, and each call here builds a new lambda, so calling onCreate twice
     * would crash without it.
     */
    fun onCreate() {
        configStateMediator.removeSource(configState)
        configStateMediator.addSource(configState) { state ->
            configStateMediator.setValue(state)
            onStateChanged(state)
        }
        // A pending invitation token takes priority over a fresh init.
        token?.let {
            configState.postValue(configEvent.invitationTokenReceived(configState.value, retryState, it))
        } ?: configState.postValue(configEvent.init())
    }

    @VisibleForTesting
    public fun onStateChanged(value: ConfigState?) {
        MDLog.d("***", "onStateChanged: $value")
        // Persists the enum ordinal, so reordering ConfigState entries changes what a saved value
        // means; null states are not saved.
        value?.ordinal?.let { preferences.lastInitialConfigurationState = it }
        when (value) {
            ConfigState.INITIAL_LOAD -> {
                showProgress(context.getLocalizedString(preferences.preferredLocale, R.string.initial_config_state_initial_load))
                // Passes the constructor's preferences, which initialLoad reads the four
                // connection keys from.
                initialLoad(preferences)
            }
            ConfigState.LOAD_CONFIG_FROM_MANIFEST -> {
                showProgress(context.getLocalizedString(preferences.preferredLocale, R.string.initial_config_state_load_mainfest_config))
                val config = loadConfigFromManifest()
                // Missing meta-data keys come back as null, and saveManifestConfig turns any null
                // into an error state.
                val baseUrl = config.getString("lorvirix.BaseUrl")
                val clientKey = config.getString("lorvirix.ClientKey")
                val org = config.getString("lorvirix.Organization")
                val study = config.getString("lorvirix.StudyId")
                saveManifestConfig(preferences, baseUrl, clientKey, org, study)
            }
            ConfigState.ENV_PICKER -> {
                showProgress(context.getLocalizedString(preferences.preferredLocale, R.string.initial_config_state_environment_picker))
                launchEnvPicker.postValue(Unit)
            }
            ConfigState.AXON_INITIALIZATION -> {
                showProgress(context.getLocalizedString(preferences.preferredLocale, R.string.initial_config_state_axon_initialization))
                // Reads the keys written by saveEnvironmentConfigurationToPreferences;
                // initializeAxon reports an error if any of the first four is null.
                initializeAxon(preferences.get("base_url", null),
                        preferences.get("client_org", null),
                        preferences.get("client_key", null),
                        preferences.get("study_id", null),
                        preferences.get("preferred_locale", null)
                )
            }
            // Both download states trigger the same fetch; studyLoaded receives the current state
            // so the next step can depend on which one was active.
            ConfigState.STUDY_DOWNLOAD_LANGUAGE,
            ConfigState.STUDY_DOWNLOAD -> {
                showProgress(context.getLocalizedString(preferences.preferredLocale, R.string.initial_config_state_study_download))
                fetchStudyInformation()
            }
            ConfigState.CHOOSE_PREFERRED_LOCALE -> {
                showProgress(context.getLocalizedString(preferences.preferredLocale, R.string.initial_config_state_choose_preferred_locale))
                choosePreferredLocale()
            }
            ConfigState.MANUALLY_PREFERRED_LOCALE -> {
                showProgress(context.getLocalizedString(preferences.preferredLocale, R.string.initial_config_state_choose_preferred_locale_manually))
                launchLanguageSelection.postValue(Unit)
            }
            ConfigState.ACCOUNT_VERIFICATION -> {
                showProgress(context.getLocalizedString(preferences.preferredLocale, R.string.initial_config_state_account_verification))
                launchVerification.postValue(Unit)
            }
            ConfigState.STUDY_CONFIGURATION -> {
                showProgress(context.getLocalizedString(preferences.preferredLocale, R.string.initial_config_state_study_configuration))
                configureStudy()
            }
            ConfigState.PUBLIC_IMAGES_DOWNLOAD -> {
                showProgress(context.getLocalizedString(preferences.preferredLocale, R.string.initial_config_state_public_images_download))
                downloadPublicImages()
            }
            ConfigState.INTRO_SCREEN -> {
                showProgress(context.getLocalizedString(preferences.preferredLocale, R.string.initial_config_state_intro_screen))
                launchIntro.postValue(Unit)
            }
            ConfigState.WELCOME_SCREEN -> {
                showProgress(context.getLocalizedString(preferences.preferredLocale, R.string.initial_config_state_welcome_screen))
                launchWelcome.postValue(Unit)
            }
            ConfigState.CONFIGURATION_DONE_JOIN_STUDY -> {
                // The joined flag is saved before the UI is told, so later runs pass it to
                // introDisplayed and publicImagesDownloaded.
                userRepository.hasJoinedStudy(true)
                showProgress(context.getLocalizedString(preferences.preferredLocale, R.string.initial_config_state_done_join_study))
                configurationDoneJoinStudy.postValue(ConfigState.CONFIGURATION_DONE_JOIN_STUDY)
                joinStudy.postValue(Unit)
            }
            ConfigState.CONFIGURATION_DONE_LOGIN -> {
                showProgress(context.getLocalizedString(preferences.preferredLocale, R.string.initial_config_state_done_login))
                configurationDoneLogin.postValue(ConfigState.CONFIGURATION_DONE_LOGIN)
                launchLogin.postValue(Unit)
            }
            ConfigState.CLOSING_APP -> {
                // Clearing the state means later token handling sees no current state; if the
                // mediator is active, the null also reaches onStateChanged and lands in the empty
                // else branch.
                configState.value = null
                closeInitialFlow.postValue(Unit)
            }
            else -> {
            }
        }
    }


    /**
     * A new locale is applied by recreating the activity rather than by posting a state.
     */
    fun processLanguageSelection(preferredLocale: String) {
        preferences.preferredLocale = preferredLocale
        axon.setPreferredLocale(context, preferredLocale)
        restartActivity.postValue(Unit)
    }

    /**
     * The two welcome choices map to the join and login events; ConfigEvent decides the state each
     * leads to.
     */
    fun processWelcomeUserInteraction(userAction: WelcomeFragment.UserActions) {
        when (userAction) {
            WelcomeFragment.UserActions.JOIN_STUDY -> configState.postValue(configEvent.joinStudy())
            WelcomeFragment.UserActions.LOGIN -> configState.postValue(configEvent.login())
        }
    }

    /**
     * Posts INITIAL_LOAD directly, without going through ConfigEvent.
     */
    fun restartFlow() {
        configState.postValue(ConfigState.INITIAL_LOAD)
    }

    fun retrieveAndSaveEnvironmentPickerConfig(data: Intent) {
        val baseUrl = data.getStringExtra("BASE_URL_EXTRA")
        val clientKey = data.getStringExtra("CLIENT_KEY_EXTRA")
        val clientOrg = data.getStringExtra("ORGANIZATION_EXTRA")
        val study = data.getStringExtra("STUDY_EXTRA")
        // All four extras are required; if any is missing nothing is saved and the flow goes to an
        // error state instead of keeping a partial configuration.
        if (baseUrl != null && clientKey != null && clientOrg != null && study != null) {
            saveEnvironmentConfigurationToPreferences(preferences, baseUrl, clientKey, clientOrg, study)
            configState.postValue(configEvent.storedConfigurationReadFromEnvPicker())
        } else {
            configState.postValue(configEvent.error(error, context.getLocalizedString(preferences.preferredLocale, R.string.initial_config_error_cannot_retrieve_configuration)))
        }
    }

    fun retry() {
        configState.postValue(retryState)
    }

    /**
     * Only records the token and posts no state; it takes effect at the next onCreate or locale
     * step.
     */
    fun setInviteToken(token: String) {
        this.token = token
    }

    fun showProgress(message: String) {
        showProgress.postValue(message)
    }


    private fun choosePreferredLocale() {
        // forced locale override, empty when not used
        if (!"".isEmpty()) {
            preferences.preferredLocale = ""
        }
        MDLog.d("***", "Phone's locale: ${Locale.getDefault()}")
        MDLog.d("***", "Preferred Locale: ${preferences.preferredLocale}")
        MDLog.d("***", "Study Locales: ${study.getSupportedLocales()}")

        // Preferred locale already set
        preferences.preferredLocale?.let { preferredLocale ->
            axon.setPreferredLocale(context, preferredLocale)
            // fetch require invites before going next
            studyMediator.addSource(studyRepository.requiresInvite()) { response ->
                configState.postValue(configEvent.localeAvailable(response, token, error))
            }
            // A saved preferred locale wins outright: study and device locales are not consulted,
            // and only requiresInvite is awaited before moving on.
            return
        }

        // has no preferred locale, get default phone locale
        val deviceLocale = Locale.getDefault()
        // Locale.toString joins language and country with an underscore, for example en_US, and
        // this exact string is matched against the study's list.
        val deviceLocaleString = deviceLocale.toString()
        // A null list goes to the run block below, which, like an empty list, uses the device
        // locale and hides the selector.
        study.getSupportedLocales()?.apply {

            // has supported locales
            preferences.displayLanguageSelector = size > 1
            // Examples: supported [de_DE] picks de_DE whatever the device uses; [en_US, es_US] on
            // an es_US device picks es_US and enables the selector; the same list on an fr_FR
            // device posts localeUndefined so the user chooses.
            when {
                size == 1 -> { // only one locale choose this one
                    preferences.preferredLocale = get(0)
                    axon.setPreferredLocale(context, get(0))
                    studyMediator.addSource(studyRepository.requiresInvite()) { response ->
                        configState.postValue(configEvent.localeAvailable(response, token, error))
                    }
                }
                // An empty list accepts any device locale; the size check above already set
                // displayLanguageSelector to false for it.
                isEmpty() || contains(deviceLocaleString) -> { // list of supported locales is empty...or contains device locale
                    preferences.preferredLocale = deviceLocaleString
                    axon.setPreferredLocale(context, deviceLocaleString)
                    studyMediator.addSource(studyRepository.requiresInvite()) { response ->
                        configState.postValue(configEvent.localeAvailable(response, token, error))
                    }
                }
                else -> {
                    // No locale is saved on this path, so a later pass through
                    // choosePreferredLocale runs these checks again unless the user's choice has
                    // been stored first.
                    configState.postValue(configEvent.localeUndefined())
                }
            }

        } ?: kotlin.run {
            preferences.displayLanguageSelector = false
            preferences.preferredLocale = deviceLocaleString
            axon.setPreferredLocale(context, deviceLocaleString)

            // Every path that settles a locale ends the same way: the requiresInvite result, token
            // and error event go to localeAvailable, which decides the next state.
            studyMediator.addSource(studyRepository.requiresInvite()) { response ->
                configState.postValue(configEvent.localeAvailable(response, token, error))
            }
            return
        }

    }

    // Action Methods for State Machine
    private fun configureStudy() {
        // A null response is ignored, so the flow waits until the repository emits a result;
        // success moves on through studyConfigured, failure posts a localized error.
        resourcesMediator.addSource(studyRepository.fetchStudyResources()) { response ->
            if (response != null) {
                if (response.success) {
                    showProgress(context.getLocalizedString(preferences.preferredLocale, R.string.initial_config_state_study_resources_downloaded))
                    configState.postValue(configEvent.studyConfigured())
                } else {
                    configState.postValue(
                            configEvent.error(
                                    error,
                                    context.getLocalizedString(preferences.preferredLocale, R.string.initial_config_error_unable_to_download_study_items)
                            )
                    )
                }
            }
        }
    }

    private fun downloadPublicImages() {
        // DOWNLOADING only refreshes the progress text; DONE passes intro, login and join flags so
        // ConfigEvent can pick the next screen; FAILED posts a localized error.
        assetsMediator.addSource(assetsRepository.fetchAssets()) { status ->
            when (status) {
                AssetsRepository.AssetDownloadStatus.DOWNLOADING ->
                    showProgress(context.getLocalizedString(
                            preferences.preferredLocale, R.string.initial_config_state_public_image_download))
                AssetsRepository.AssetDownloadStatus.DONE -> configState.postValue(
                        configEvent.publicImagesDownloaded(
                                userRepository.hasBeenIntroduced(),
                                userRepository.hasBeenLoggedIn(),
                                userRepository.hasJoinedStudy()))
                AssetsRepository.AssetDownloadStatus.FAILED -> configState.postValue(
                        configEvent.error(
                                error,
                                context.getLocalizedString(
                                        preferences.preferredLocale, R.string.initial_config_error_downloading_public_images)))
            }
        }
    }

    private fun fetchStudyInformation() {
        // A null response does nothing. A study is stored before studyLoaded is posted, so
        // choosePreferredLocale can read it, and a fault is turned into MDAxon's localized message
        // and posted as an error.
        studyMediator.addSource(studyRepository.fetchStudy()) { response ->
            response?.study?.run {
                study = this
                configState.postValue(configEvent.studyLoaded(configState.value))
                showProgress(context.getLocalizedString(preferences.preferredLocale, R.string.initial_config_event_study_loaded))
            }
            response?.fault?.run {
                val message = axon.getLocalizedError(this, preferences.preferredLocale)
                configState.postValue(configEvent.error(error, message))
            }

        }
    }

    /**
     * All four keys must be present; a partial stored configuration is treated as missing.
     */
    private fun initialLoad(preferences: PatientAppPreferences) {
        val baseUrl = preferences.get("base_url", null)
        val orgName = preferences.get("client_org", null)
        val clientKey = preferences.get("client_key", null)
        val studyId = preferences.get("study_id", null)
        if (baseUrl != null && orgName != null && clientKey != null && studyId != null) {
            configState.postValue(configEvent.storedConfigurationFound())
        } else {
            configState.postValue(configEvent.storedConfigurationMissing(false))
        }
    }

    private fun initializeAxon(
            baseUrl: String?,
            orgName: String?,
            clientKey: String?,
            studyId: String?,
            preferredLocale: String?) {
        MDLog.d("***", "Values for Config: baseUrl: $baseUrl\n" +
                "clientOrg: $orgName\n" +
                "clientKey: $clientKey\n" +
                "studyId: $studyId\n" +
                "preferredLocale: $preferredLocale")
        if (baseUrl != null && orgName != null && clientKey != null && studyId != null) {
            // The builder only runs once all four values are known to be non-null.
            val builder = AxonConfig.Builder()
                    .studyId(studyId)
                    .baseUrl(baseUrl)
                    .orgName(orgName)
                    .clientKey(clientKey)

            val config = builder.build()
            // The locale is optional and is only set on the built config when one has been stored.
            if (preferredLocale != null) {
                config.preferredLocale = preferredLocale
            }
            try {
                val callback = object : SuccessOrFaultCallback {
                    override fun onFault(fault: Fault) {
                        // kUnknownHost gets the app's own no-network text; other faults use
                        // MDAxon's localized message, falling back to the raw fault message when
                        // that is null.
                        val errorMessage = if (fault.code == "kUnknownHost") {
                            context.getLocalizedString(preferences.preferredLocale, R.string.main_no_network)
                        } else axon.getLocalizedError(fault, preferences.preferredLocale)
                                ?: fault.message
                        configState.postValue(configEvent.error(error, errorMessage))
                    }

                    override fun onSuccess() {
                        axon.getTaskManager().setIncludeNonSucceededEligibilityAndConsentTasksInResults(true)
                        // The FCM token is requested asynchronously and registered with Cortex
                        // whenever it arrives; axonInitialized is posted right away without
                        // waiting for it, and with no failure listener attached a failed request
                        // goes unreported.
                        val instanceId = FirebaseInstanceId.getInstance()
                        instanceId.getInstanceId().addOnSuccessListener(object : OnSuccessListener<InstanceIdResult> {
                            override fun onSuccess(instanceIdResult: InstanceIdResult) {
                                println("*** FCM TOKEN received")
                                axon.getCortex().setFcmRegid(instanceIdResult.token)
                            }
                        })
                        configState.postValue(configEvent.axonInitialized())
                    }
                }
                // The callback answers later; the catch below only covers exceptions thrown while
                // initialize itself is running.
                axon.initialize(context, config, callback)
            } catch (exception: Exception) {
                exception.printStackTrace()
                configState.postValue(configEvent.error(error, exception.localizedMessage))
            }
        } else {
            configState.postValue(
                    configEvent.error(
                            error,
                            context.getLocalizedString(preferences.preferredLocale, R.string.initial_config_error_retrieving_configuration)))
        }
    }

    private fun loadConfigFromManifest(): Bundle {
        val packageManager = getApplication<FlaskApplication>().packageManager
        val packageName = getApplication<FlaskApplication>().packageName
        val applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        // When the app declares no meta-data an empty Bundle is returned, so every lookup in
        // LOAD_CONFIG_FROM_MANIFEST yields null and the flow reports an error instead of throwing.
        return applicationInfo.metaData ?: Bundle()
    }

    /**
     * Writes the same four keys that initialLoad and the AXON_INITIALIZATION step read.
     */
    private fun saveEnvironmentConfigurationToPreferences(preferences: PatientAppPreferences, baseUrl: String, clientKey: String, clientOrg: String, study: String) {
        preferences.set("base_url", baseUrl)
        preferences.set("client_key", clientKey)
        preferences.set("client_org", clientOrg)
        preferences.set("study_id", study)
    }

    private fun saveManifestConfig(preferences: PatientAppPreferences, baseUrl: String?, clientKey: String?, clientOrg: String?, study: String?) {
        // Saving happens only when all four manifest values exist; storedConfigurationFound then
        // continues as if the settings had been stored earlier.
        if (baseUrl != null && clientOrg != null && clientKey != null && study != null) {
            saveEnvironmentConfigurationToPreferences(preferences, baseUrl, clientKey, clientOrg, study)
            configState.postValue(configEvent.storedConfigurationFound())
        } else {
            configState.postValue(
                    configEvent.error(
                            error,
                            context.getLocalizedString(preferences.preferredLocale, R.string.initial_config_error_unable_to_load_config)))
        }
    }
}
