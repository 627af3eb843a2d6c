/*
 * Holds an organization's content bundle parsed from one JSON object. Each field is pulled out of
 * the attributes by key through the supplied CortexParser, and the raw object is kept alongside.
 * The agreements sit under a key named after the current organization, so the same JSON can yield
 * different agreements for each org.
 */
package com.lorvirix.cortex.model.bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorvirix.cortex.model.contextobjects.CortexParser;
import com.lorvirix.cortex.model.contextobjects.Org;
import com.lorvirix.cortex.model.primitives.ObjectId;

public class Bundle {

    public ObjectId org;

    public String version;

    public String locale;

    public JsonObject strings;

    public JsonObject faults;

    public JsonArray diagnoses;

    public JsonObject tutorial;

    public JsonObject latestAgreements;

    public JsonArray symptoms;

    public JsonArray treatments;

    public JsonObject rawBundleJsonData;

    public Bundle(@NonNull JsonObject bundleAttributes, @Nullable Org currentOrg, @NonNull CortexParser parser) {

        // Kept as given, so keys that no field covers are still reachable.
        rawBundleJsonData = bundleAttributes;
        org = parser.parse(bundleAttributes, "org", ObjectId.class);
        version = parser.parse(bundleAttributes, "version", String.class);
        locale = parser.parse(bundleAttributes, "locale", String.class);
        strings = parser.parse(bundleAttributes, "strings", JsonObject.class);
        faults = parser.parse(bundleAttributes, "faults", JsonObject.class);
        diagnoses = parser.parse(bundleAttributes, "diagnoses", JsonArray.class);
        symptoms = parser.parse(bundleAttributes, "symptoms", JsonArray.class);
        treatments = parser.parse(bundleAttributes, "treatments", JsonArray.class);

        // For an org named "clinic", agreements come from the "legal" member of the "clinic"
        // entry. With no org, no name or no parsed entry for that name, latestAgreements stays
        // null.
        if (currentOrg != null) {
            String name = currentOrg.getName();
            if (name != null) {
                JsonObject parsedObject = parser.parse(bundleAttributes, name, JsonObject.class);
                if (parsedObject != null) {
                    latestAgreements = parser.parse(parsedObject, "legal", JsonObject.class);
                }
            }
        }

        // Read from the plural "tutorials" key.
        tutorial = parser.parse(bundleAttributes, "tutorials", JsonObject.class);
    }

    public JsonArray getDiagnoses() {
        return diagnoses;
    }

    public JsonObject getFaults() {
        return faults;
    }

    public JsonObject getLatestAgreements() {
        return latestAgreements;
    }

    public String getLocale() {
        return locale;
    }

    public ObjectId getOrg() {
        return org;
    }

    public JsonObject getRawBundleJsonData() {
        return rawBundleJsonData;
    }

    public JsonObject getStrings() {
        return strings;
    }

    public JsonArray getSymptoms() {
        return symptoms;
    }

    public JsonArray getTreatments() {
        return treatments;
    }

    public JsonObject getTutorial() {
        return tutorial;
    }

    public String getVersion() {
        return version;
    }
}
