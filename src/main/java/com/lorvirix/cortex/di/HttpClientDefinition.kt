/*
 * Provides an HttpClient from six injected arguments: the second is qualified "gson", the rest are
 * resolved by type.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.HttpClient
import org.koin.core.definition.Definition
import org.koin.core.qualifier.named

val HttpClientDefinition: Definition<HttpClient> = {
    HttpClient(
        get(),
        get(named("gson")),
        get(),
        get(),
        get(),
        get()
    )
}
