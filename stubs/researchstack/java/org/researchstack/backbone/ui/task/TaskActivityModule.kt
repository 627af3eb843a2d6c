/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.ui.task

import org.koin.dsl.module

/**
 * The library's Koin module, started with the app's modules. TaskActivity gets everything from
 * its intent, so the module declares nothing, and so rebinds nothing the app binds.
 */
val taskActivityModule = module { }
