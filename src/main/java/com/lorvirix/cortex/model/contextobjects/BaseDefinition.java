/*
 * Parses an object's schema JSON into its names and three property groups. The constructor reads
 * the names first, then splits the top-level properties by prefix. It then builds each sub-type's
 * property list with the same helper, which links every definition back to this schema.
 * propertyWithName searches the groups in a fixed order, so lookups depend on that split.
 */
package com.lorvirix.cortex.model.contextobjects;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The schema of an object: {"name", "label", "pluralName", "properties": [...], "types":
 * [{"name", "properties": [...]}]}. Properties named "c_..." are custom, the others base ones (the
 * rule BaseInstance uses); "types" lists the extra properties of each object sub-type.
 */
public class BaseDefinition {

    public String name;
    public String label;
    public String pluralName;
    public List<PropertyDefinition> baseProperties = new LinkedList<>();
    /**
     * Stays null, not empty, until the first custom property is found, so a schema without any
     * leaves it null; find accepts a null list.
     */
    public List<PropertyDefinition> customProperties;
    /**
     * Keyed by sub-type name; a repeated name keeps the last list, and a type without a name is
     * stored under the null key, which HashMap allows.
     */
    public Map<String, List<PropertyDefinition>> typeProperties = new HashMap<>();

    public BaseDefinition(JsonObject attributes, CortexParser cortexParser) {
        name = cortexParser.parse(attributes, "name", String.class);
        label = cortexParser.parse(attributes, "label", String.class);
        pluralName = cortexParser.parse(attributes, "pluralName", String.class);

        // Runs after name is read, because buildProperties passes name into every definition; run
        // earlier, each definition would get the prefix "null|".
        for (PropertyDefinition property : buildProperties(attributes, cortexParser)) {
            // A property with a null name falls into the base list.
            if (property.name != null && property.name.startsWith("c_")) {
                if (customProperties == null) {
                    customProperties = new LinkedList<>();
                }
                customProperties.add(property);
            } else {
                baseProperties.add(property);
            }
        }

        JsonArray types = cortexParser.parse(attributes, "types", JsonArray.class);
        if (types != null) {
            for (JsonElement type : types) {
                // Each entry must be a JSON object; getAsJsonObject throws for anything else.
                JsonObject typeObject = type.getAsJsonObject();
                typeProperties.put(cortexParser.parse(typeObject, "name", String.class), buildProperties(typeObject, cortexParser));
            }
        }
    }

    private List<PropertyDefinition> buildProperties(JsonObject attributes, CortexParser cortexParser) {
        List<PropertyDefinition> result = new LinkedList<>();
        JsonArray properties = cortexParser.parse(attributes, "properties", JsonArray.class);
        if (properties != null) {
            for (JsonElement property : properties) {
                // Sub-type properties get the same prefix built from the object's name, not from
                // the sub-type's name.
                PropertyDefinition definition = new PropertyDefinition(name + "|", property.getAsJsonObject(), cortexParser);
                definition.setBaseDefinition(this);
                result.add(definition);
            }
        }
        return result;
    }

    /**
     * Looks in the base properties, then the custom ones, then those of the given sub-type.
     */
    public PropertyDefinition propertyWithName(String propertyName, String subclassType) {
        // A base property shadows a custom one of the same name, and both shadow a sub-type
        // property; an unknown subclassType finds a null list and yields null.
        PropertyDefinition found = find(baseProperties, propertyName);
        if (found == null) {
            found = find(customProperties, propertyName);
        }
        if (found == null && subclassType != null) {
            found = find(typeProperties.get(subclassType), propertyName);
        }
        return found;
    }

    private static PropertyDefinition find(List<PropertyDefinition> properties, String propertyName) {
        if (properties != null) {
            for (PropertyDefinition property : properties) {
                if (property.name != null && property.name.equals(propertyName)) {
                    return property;
                }
            }
        }
        return null;
    }

    /**
     * The plural name, which names the object's collection in REST paths ("c_studies").
     */
    public String pluralNameForAPICalls() {
        return pluralName;
    }
}
