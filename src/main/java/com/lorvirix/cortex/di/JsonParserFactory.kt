/*
 * Koin definition returning a new JsonParser each time it runs, with no dependencies.
 */
package com.lorvirix.cortex.di

import com.google.gson.JsonParser
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val JsonParserFactory: Scope.(DefinitionParameters) -> JsonParser = { _ -> JsonParser() }
