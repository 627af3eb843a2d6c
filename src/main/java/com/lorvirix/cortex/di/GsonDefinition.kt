package com.lorvirix.cortex.di

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import org.koin.core.definition.Definition

/**
 * This definition will provide a pretty-printing [Gson] instance built from the Koin-provided [GsonBuilder].
 */
val GsonDefinition: Definition<Gson> = {
    get<GsonBuilder>()
        .setPrettyPrinting()
        .create()
}
