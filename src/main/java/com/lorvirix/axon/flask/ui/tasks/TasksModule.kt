/*
 * Registers Koin view-model factories for the task screens, where each get() resolves a dependency
 * by type when the view model is created.
 */
package com.lorvirix.axon.flask.ui.tasks

import com.lorvirix.axon.flask.repositories.AssetsRepository
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.TasksRepository
import com.lorvirix.axon.flask.repositories.TelevisitRepository
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.ui.tasks.consent.ConsentCompleteViewModel

import org.koin.android.viewmodel.dsl.viewModel
import org.koin.dsl.module

val tasksModule = module {

    // Arguments are matched by position, so their order must follow the TasksViewModel
    // constructor; the untyped gets take their type from it.
    viewModel {
        TasksViewModel(
            get(),
            get<StudyRepository>(),
            get<TasksRepository>(),
            get<AssetsRepository>(),
            get<TelevisitRepository>(),
            get<UserRepository>(),
            get()
        )
    }

    viewModel {
        ConsentCompleteViewModel(
            get(),
            get<StudyRepository>(),
            get<TasksRepository>()
        )
    }
}
