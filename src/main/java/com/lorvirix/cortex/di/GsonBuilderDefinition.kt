/*
 * Assembles the GsonBuilder for the app's JSON handling: nulls are written explicitly, custom
 * serializers and deserializers are attached to the model types, and an exclusion strategy is
 * applied. Five of the adapters take a dependency resolved from the scope, so those must be
 * defined first. A builder is returned rather than a built Gson, leaving create() to whoever
 * receives it.
 */
package com.lorvirix.cortex.di

import com.google.gson.GsonBuilder
import com.lorvirix.cortex.LorvirixResponse
import com.lorvirix.cortex.model.contextobjects.Connection
import com.lorvirix.cortex.model.contextobjects.ConnectionDeserializer
import com.lorvirix.cortex.model.contextobjects.Facet
import com.lorvirix.cortex.model.contextobjects.FacetDeserializer
import com.lorvirix.cortex.model.contextobjects.FilePropertyValue
import com.lorvirix.cortex.model.contextobjects.FilePropertyValueDeserializer
import com.lorvirix.cortex.model.contextobjects.GsonExcludeStrategy
import com.lorvirix.cortex.model.contextobjects.LorvirixResponseDeserializer
import com.lorvirix.cortex.model.contextobjects.ObjectIdDeserializer
import com.lorvirix.cortex.model.contextobjects.PropertyInstance
import com.lorvirix.cortex.model.contextobjects.PropertyInstanceSerializer
import com.lorvirix.cortex.model.primitives.ObjectId
import com.lorvirix.cortex.notifications.Notification
import com.lorvirix.cortex.notifications.NotificationDeserializer

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object GsonBuilderDefinition : Function2<Scope, DefinitionParameters, GsonBuilder> {

    override fun invoke(scope: Scope, params: DefinitionParameters): GsonBuilder {
        return GsonBuilder().apply {
            // Without this, Gson drops null-valued fields when serializing; with it they appear as
            // JSON null.
            serializeNulls()
            // Hierarchy registration makes this serializer apply to subclasses of PropertyInstance
            // too, unlike the exact-type registrations below.
            registerTypeHierarchyAdapter(PropertyInstance::class.java, PropertyInstanceSerializer())
            registerTypeAdapter(ObjectId::class.java, ObjectIdDeserializer())
            registerTypeAdapter(
                Facet::class.java, FacetDeserializer(scope.get()))

            registerTypeAdapter(
                FilePropertyValue::class.java, FilePropertyValueDeserializer(scope.get())
            )
            registerTypeAdapter(LorvirixResponse::class.java, LorvirixResponseDeserializer(scope.get()))
            registerTypeAdapter(
                Notification::class.java, NotificationDeserializer(scope.get())
            )
            registerTypeAdapter(Connection::class.java, ConnectionDeserializer(scope.get()))
            // The strategy decides which fields and classes Gson skips, for both serialization and
            // deserialization.
            setExclusionStrategies(GsonExcludeStrategy())
        }
    }
}
