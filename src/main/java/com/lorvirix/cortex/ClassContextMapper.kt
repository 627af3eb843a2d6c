/*
 * Resolves which ObjectInstance subclass represents a context name and optional type.
 * Registrations are kept as class names under both singular and plural context keys and loaded by
 * reflection on lookup. Anything unregistered falls back to a fixed built-in mapping.
 */
package com.lorvirix.cortex

import com.google.gson.Gson
import com.lorvirix.cortex.model.contextobjects.Account
import com.lorvirix.cortex.model.contextobjects.Connection
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.contextobjects.Org
import com.lorvirix.cortex.notifications.Notification

class ClassContextMapper {

    /**
     * Context name to a map of type to fully qualified class name; the empty-string key holds an
     * untyped registration.
     */
    private val contextClassMap = HashMap<String, Map<String, String>>()

    /**
     * Never returns null: "account"/"accounts" give Account, "org"/"orgs" give Org, connections
     * give Connection, notifications give Notification, and every other context gives
     * ObjectInstance.
     */
    private fun getBaseClassForContext(context: String):Class<out ObjectInstance>? {
        return when(context) {
             "accounts" -> {
                 Account::class.java
             }
            "account" -> {
                Account::class.java
            }
            "org" -> {
                Org::class.java
            }
            "orgs" -> {
                Org::class.java
            }
            "connection", "connections" -> {
                Connection::class.java
            }
            "notification", "notifications" -> {
                Notification::class.java
            }
            else -> {
                ObjectInstance::class.java
            }
        }
    }
    /**
     * A null type matches the empty key. For example, after registering X for account/accounts
     * with type premium, ("accounts", "premium") gives X, while ("accounts", null) gives Account
     * unless an untyped class was registered. A stored name that fails to load is logged, and the
     * built-in mapping is used.
     */
    fun getClassForContext(context: String, type: String?): Class<out ObjectInstance>? {

        val result = contextClassMap[context]
        result?.let {
            it[type ?: ""]?.let {
                try {
                    return Class.forName(it) as Class<out ObjectInstance>
                } catch (exception: ClassNotFoundException) {
                    exception.printStackTrace()
                }
            }
        }
        return getBaseClassForContext(context)
    }


    fun getRegisteredContexts():String? {
        val gson = Gson()
        return gson.toJson(contextClassMap)
    }
    fun registerContextClass(
        context: String,
        pluralContext: String,
        type: String?,
        contextClass: Class<out ObjectInstance>
    ): Boolean {

        if (!ObjectInstance::class.java.isAssignableFrom(contextClass))
            return false

        val className: String = contextClass.name

        val newMap = HashMap<String, String>()
        type?.let {
            newMap[type] = className
        } ?: run {
            newMap[""] = className
        }

        // Existing entries for the context are copied over the new one, so registering the same
        // type again keeps the earlier class.
        contextClassMap[context]?.let {
            newMap.putAll(it)
        }

        contextClassMap[context] = newMap
        // Both keys point to the same map instance, so singular and plural lookups always agree.
        contextClassMap[pluralContext] = newMap

        return true
    }
}
