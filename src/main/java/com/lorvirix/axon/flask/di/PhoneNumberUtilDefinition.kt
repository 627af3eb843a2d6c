/*
 * Hands Koin the shared PhoneNumberUtil from the libphonenumber library, so the registered
 * singleton and any direct getInstance caller use one object.
 */
package com.lorvirix.axon.flask.di

import com.google.i18n.phonenumbers.PhoneNumberUtil
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object PhoneNumberUtilDefinition: Function2<Scope, DefinitionParameters, PhoneNumberUtil> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): PhoneNumberUtil {
        return PhoneNumberUtil.getInstance()
    }
}
