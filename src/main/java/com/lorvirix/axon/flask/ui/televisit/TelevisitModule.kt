/*
 * Defines Koin factories for the incoming-call and ongoing-call view models, and Koin fills each
 * constructor argument by resolving it through get().
 */
package com.lorvirix.axon.flask.ui.televisit

import com.lorvirix.axon.flask.ui.televisit.incomingcall.IncomingCallViewModel
import com.lorvirix.axon.flask.ui.televisit.ongoingcall.OnGoingCallViewModel
import org.koin.android.viewmodel.dsl.viewModel
import org.koin.core.module.Module

val televisitModule: Module.() -> Unit = {
    viewModel { IncomingCallViewModel(get(), get(), get(), get()) }
    viewModel { OnGoingCallViewModel(get(), get(), get(), get(), get(), get()) }
}
