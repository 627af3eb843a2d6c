package com.lorvirix.cortex.di

import org.koin.dsl.module

/**
 * The cortex layer's Koin module.
 */
val cortexModule = module(moduleDeclaration = CortexModuleDefinition)
