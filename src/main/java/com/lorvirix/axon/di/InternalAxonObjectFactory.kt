/*
 * Declares an internal AxonObjectFactory subclass that adds no behaviour.
 */
package com.lorvirix.axon.di

import com.lorvirix.axon.AxonObjectFactory

internal class InternalAxonObjectFactory : AxonObjectFactory()
