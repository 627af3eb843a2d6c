/*
 * Koin module that builds the profile view models, resolving each constructor argument by type
 * from the container: seven for ProfileViewModel and four for SignedConsentViewModel.
 */
package com.lorvirix.axon.flask.ui.profile

import com.lorvirix.axon.flask.ui.profile.consent.SignedConsentViewModel
import org.koin.android.viewmodel.dsl.viewModel
import org.koin.dsl.module

val profileModule = module {

    viewModel {
        ProfileViewModel(
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
                get()
        )
    }

    viewModel {
        SignedConsentViewModel(
                get(),
                get(),
                get(),
                get()
        )
    }
}
