/*
 * Provides a BundleManager from two type-resolved dependencies and the one qualified
 * "appFilesFolder".
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.model.bundle.BundleManager
import org.koin.core.definition.Definition
import org.koin.core.qualifier.named

val BundleManagerDefinition: Definition<BundleManager> = {
    BundleManager(
        get(),
        get(),
        get(named("appFilesFolder"))
    )
}
