/*
 * Builds a Gson by calling create() on the GsonBuilder resolved in the Koin scope, so that
 * builder's settings apply.
 */
package com.lorvirix.cortex.di

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val GsonFactory: Scope.(DefinitionParameters) -> Gson = { _ ->
    val gsonBuilder = get<GsonBuilder>()
    gsonBuilder.create()
}
