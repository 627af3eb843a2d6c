/*
 * Turns one property entry of a schema JSON into a definition and, for Document properties, into a
 * tree of child definitions whose paths grow from the parent's. The constructor reads the type
 * first, strips any "[]" suffix to find the base type, then reads flags and per-operation ACL
 * levels, and finally fills only the part that type needs: child properties, file processors or
 * the date-only flag. Access checks compare the numeric value of a caller's ACLLevel with the
 * stored level, reject a NotSet level, and split arrays (push and pull) from plain values
 * (update). Getters give false for most unset flags and hand out read-only list views.
 */
package com.lorvirix.cortex.model.contextobjects;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.lorvirix.cortex.model.ACLLevel;
import com.lorvirix.cortex.model.ACLObject;
import com.lorvirix.cortex.model.PropertyType;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.koin.core.qualifier.QualifierKt;
import org.koin.java.KoinJavaComponent;

public class PropertyDefinition {
    public String name;
    public String label;
    public Boolean optional;
    public Boolean required;
    public Boolean searchable;
    public PropertyType type;

    /**
     * Path of the node that contains this property, without this property's own name;
     * getPathToProperty(true) appends the name.
     */
    public String pathToProperty;

    public List<ACLObject> acl;

    /**
     * Only filled for Document properties, and null when the schema lists no children.
     */
    public List<PropertyDefinition> properties;
    /**
     * Never read from JSON; it stays null until setBaseDefinition is called.
     */
    public BaseDefinition baseDefinition;

    public JsonArray dependencies;

    public Boolean isArray;

    public ACLLevel createAccess;
    public ACLLevel readAccess;
    public ACLLevel updateAccess;
    public ACLLevel deleteAccess;
    public ACLLevel pullAccess;
    public ACLLevel pushAccess;

    public Boolean isVirtual;
    public Boolean readOnly;

    public JsonArray validators;
    public JsonObject doc;

    /**
     * Only filled for File properties; null when the schema lists no processors.
     */
    public List<FacetDefinition> processors;

    public Boolean dateOnly;

    /**
     * The "type" entry must be present, since the type string is used unconditionally below to
     * find the base type and the array suffix.
     */
    public PropertyDefinition(String pathToProperty, JsonObject property, CortexParser cortexParser) {
        this.pathToProperty = pathToProperty;

        PropertyDefinition retrievedPropertyDefinition = this;
        String propName = cortexParser.parse(property, "name", String.class);
        String label = cortexParser.parse(property, "label", String.class);
        String propType = cortexParser.parse(property, "type", String.class);

        /*
            Lets quickly check if the prop type is currently allowed within this version of the app.
         */
        PropertyType actualType = PropertyDefinition.propertyTypeFromString(propType.replace("[]", ""));
        // The "[]" suffix was stripped above, so "String[]" becomes PropertyType.String. An
        // unrecognised type is only logged; it is still stored as BaseUnknown, and none of the
        // type-specific branches below run for it.
        if (actualType == PropertyType.BaseUnknown) {
            Log.d("com.lorvirix", "UNKNOWN PROPERTY TYPE!! Name: " + propName + ", Label: " + label + ", Type: " + propType);
        }

        retrievedPropertyDefinition.name = propName;
        retrievedPropertyDefinition.label = label;
        retrievedPropertyDefinition.optional = cortexParser.parse(property, "optional", Boolean.class);
        retrievedPropertyDefinition.required = cortexParser.parse(property, "required", Boolean.class);
        retrievedPropertyDefinition.searchable = cortexParser.parse(property, "searchable", Boolean.class);
        retrievedPropertyDefinition.type = actualType;
        retrievedPropertyDefinition.acl = ACLObject.aclObjectsWithAttributes(cortexParser.parse(property, "acl", JsonArray.class));

        retrievedPropertyDefinition.dependencies = cortexParser.parse(property, "dependencies", JsonArray.class);

        Boolean propIsArray = cortexParser.parse(property, "isArray", Boolean.class);

        // An explicit "isArray" entry wins; otherwise the suffix decides, so a type of "Number[]"
        // with no "isArray" entry gives isArray true.
        if (null != propIsArray) {
            retrievedPropertyDefinition.isArray = propIsArray;
        } else {
            retrievedPropertyDefinition.isArray = propType.endsWith("[]");
        }

        // One ACL level per operation, each read from a numeric key of the same name and mapped
        // through ACLObject.
        retrievedPropertyDefinition.createAccess = ACLObject.aclLevelFromNumber(cortexParser.parse(property, "create", Integer.class));
        retrievedPropertyDefinition.readAccess = ACLObject.aclLevelFromNumber(cortexParser.parse(property, "read", Integer.class));
        retrievedPropertyDefinition.updateAccess = ACLObject.aclLevelFromNumber(cortexParser.parse(property, "update", Integer.class));
        retrievedPropertyDefinition.deleteAccess = ACLObject.aclLevelFromNumber(cortexParser.parse(property, "delete", Integer.class));
        retrievedPropertyDefinition.pullAccess = ACLObject.aclLevelFromNumber(cortexParser.parse(property, "pull", Integer.class));
        retrievedPropertyDefinition.pushAccess = ACLObject.aclLevelFromNumber(cortexParser.parse(property, "push", Integer.class));

        retrievedPropertyDefinition.isVirtual = cortexParser.parse(property, "virtual", Boolean.class);
        retrievedPropertyDefinition.readOnly = cortexParser.parse(property, "readOnly", Boolean.class);

        retrievedPropertyDefinition.validators = cortexParser.parse(property, "validators", JsonArray.class);

        retrievedPropertyDefinition.doc = cortexParser.parse(property, "doc", JsonObject.class);

        if (retrievedPropertyDefinition.type == PropertyType.Document) {
            JsonArray nodeValues = cortexParser.parse(property, "properties", JsonArray.class);
            // Child definitions may come under "properties" or, when that key is absent, under
            // "documents".
            if (null == nodeValues) {
                nodeValues = cortexParser.parse(property, "documents", JsonArray.class);
            }

            // Children receive this property's full path: a parent path "obj" and name "address"
            // give "obj.address", so a child "city" resolves to "obj.address.city".
            retrievedPropertyDefinition.properties = buildProperties(getPathToProperty(true), nodeValues, cortexParser);
        } else if (retrievedPropertyDefinition.type == PropertyType.File) {
            // Read directly with getAsJsonArray; a missing key yields null, and buildProcessors
            // then returns null.
            JsonArray processorValues = property.getAsJsonArray("processors");
            retrievedPropertyDefinition.processors = buildProcessors(processorValues);
        } else if (retrievedPropertyDefinition.type == PropertyType.Date) {
            retrievedPropertyDefinition.dateOnly = cortexParser.parse(property, "dateOnly", Boolean.class);
        }

    }

    /**
     * Leaves every field null; the getters with defaults still answer, but the access checks call
     * getNumVal on their stored level and so need it set first.
     */
    public PropertyDefinition() {

    }

    /**
     * Returns null rather than an empty list when there is nothing to parse; each element is
     * converted with the FacetDefinition adapter of the Gson instance named "gson".
     */
    public static List<FacetDefinition> buildProcessors(JsonArray processorData) {
        if (null == processorData || processorData.size() <= 0) {
            return null;
        }

        Gson gson = KoinJavaComponent.get(Gson.class, QualifierKt.named("gson"));
        TypeAdapter<FacetDefinition> typeAdapter = gson.getAdapter(FacetDefinition.class);

        List<FacetDefinition> parsedProcessors = new LinkedList<>();
        for (JsonElement processorDatum : processorData) {
            FacetDefinition parsedProcessor = typeAdapter.fromJsonTree(processorDatum);
            parsedProcessors.add(parsedProcessor);
        }

        return parsedProcessors;

    }

    /**
     * Same null-on-empty rule as buildProcessors; each element must be a JSON object and is parsed
     * by the full constructor with the same parser, so Document nesting can go to any depth.
     */
    private List<PropertyDefinition> buildProperties(String containingNode, JsonArray propertyData, CortexParser cortexParser) {
        if (null == propertyData || propertyData.size() <= 0) {
            return null;
        }

        List<PropertyDefinition> nodeValues = new LinkedList<>();
        for (JsonElement propertyDatum : propertyData) {
            PropertyDefinition subProp = new PropertyDefinition(containingNode, propertyDatum.getAsJsonObject(), cortexParser);
            nodeValues.add(subProp);
        }

        return nodeValues;
    }

    /**
     * Matching is exact and case-sensitive, so "string" or "String[]" gives BaseUnknown; the
     * constructor strips "[]" before calling.
     */
    public static PropertyType propertyTypeFromString(String propType) {

        if (propType.equals("Base")) {
            return PropertyType.Base;
        } else if (propType.equals("Boolean")) {
            return PropertyType.Boolean;
        } else if (propType.equals("Any")) {
            return PropertyType.Any;
        } else if (propType.equals("Date")) {
            return PropertyType.Date;
        } else if (propType.equals("Document")) {
            return PropertyType.Document;
        } else if (propType.equals("File")) {
            return PropertyType.File;
        } else if (propType.equals("Number")) {
            return PropertyType.Number;
        } else if (propType.equals("ObjectId")) {
            return PropertyType.ObjectId;
        } else if (propType.equals("Reference")) {
            return PropertyType.Reference;
        } else if (propType.equals("String")) {
            return PropertyType.String;
        } else if (propType.equals("UUID")) {
            return PropertyType.UUID;
        } else if (propType.equals("Set")) {
            return PropertyType.Set;
        }
        return PropertyType.BaseUnknown;
    }

    /**
     * Inverse of propertyTypeFromString for the twelve known names; any other value, including
     * BaseUnknown, falls to default and gives null.
     */
    public static String stringFromPropertyType(PropertyType propType) {

        switch (propType) {

            case Base:
                return ("Base");

            case Boolean:
                return ("Boolean");
            case Any:
                return ("Any");
            case Date:
                return ("Date");

            case Document:
                return ("Document");

            case File:
                return ("File");

            case Number:
                return ("Number");

            case ObjectId:
                return ("ObjectId");

            case Reference:
                return ("Reference");

            case String:
                return ("String");

            case UUID:
                return ("UUID");

            case Set:
                return ("Set");

            default:
                return null;
        }
    }

    /**
     * Returns if this property can be set through the use of pull in
     * combination with the given ACLLevel
     */
    public Boolean canPullWithAccess(ACLLevel level) {
        // A NotSet pull level forbids pulling whatever the caller's level.
        if (pullAccess.getNumVal() == ACLLevel.NotSet.getNumVal()) {
            return false;
        }

        // Pull applies only to arrays; for an array whose pull level has value 4, a caller level
        // with value 3 fails and one with value 4 passes.
        return isArray != null && isArray && (level.getNumVal() >= pullAccess.getNumVal());
    }

    /**
     * Returns if this property can be set through the use of push in
     * combination with the given ACLLevel
     */
    public Boolean canPushWithAccess(ACLLevel level) {
        if (pushAccess.getNumVal() == ACLLevel.NotSet.getNumVal()) {
            return false;
        }

        // Same rule as pull: arrays only, and the caller's level value must be at least the push
        // level value.
        return isArray != null && isArray && (level.getNumVal() >= pushAccess.getNumVal());
    }

    @Override
    public boolean equals(Object o) {
        if (null == o) {
            return false;
        }

        if (!(o instanceof PropertyDefinition)) {
            return false;
        }

        PropertyDefinition other = (PropertyDefinition) o;
        // Equality uses name and type, while hashCode uses only name, which still puts equal
        // definitions in the same hash bucket.
        return name.equals(other.name) && type == other.type;
    }

    public List getAcl() {

        return acl == null ? null : Collections.unmodifiableList(acl);
    }

    public BaseDefinition getBaseDefinition() {
        return baseDefinition;
    }

    public ACLLevel getCreateAccess() {
        return createAccess;
    }

    public Boolean getDateOnly() {
        return dateOnly != null ? dateOnly : false;
    }

    public ACLLevel getDeleteAccess() {
        return deleteAccess;
    }

    public JsonArray getDependencies() {

        if (null == dependencies) {
            return null;
        }

        // Returns the result of Gson's toJsonTree on the stored array rather than the field
        // itself; getDoc and getValidators follow the same pattern.
        return KoinJavaComponent.get(Gson.class, QualifierKt.named("gson")).toJsonTree(dependencies, JsonArray.class).getAsJsonArray();
    }

    public JsonObject getDoc() {

        if (null == doc) {
            return null;
        }

        return KoinJavaComponent.get(Gson.class, QualifierKt.named("gson")).toJsonTree(doc).getAsJsonObject();
    }

    /**
     * Get the facet definitions that are associated with this property. Note that this method will return a list
     * only if this property definition represents a file.
     *
     * @return Null or a list
     */
    public List<FacetDefinition> getFacetDefinitions() {
        return processors == null ? null : Collections.unmodifiableList(processors);
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public Boolean getOptional() {
        return optional != null ? optional : false;
    }

    /**
     * With true, the own name is joined with "." unless the path ends in "|", where the name
     * follows directly: "obj|" and "address" give "obj|address". With no stored path the name
     * alone is returned; with false the stored path, possibly null, comes back as is.
     */
    public String getPathToProperty(boolean addOwnPropertyName) {

        if (addOwnPropertyName) {
            if (null != pathToProperty) {

                if (pathToProperty.endsWith("|")) {
                    return pathToProperty + name;
                }

                return pathToProperty + "." + name;
            }

            return name;
        }

        return pathToProperty;
    }

    public List<PropertyDefinition> getProperties() {

        return properties == null ? null : Collections.unmodifiableList(properties);
    }

    public ACLLevel getPullAccess() {
        return pullAccess;
    }

    public ACLLevel getPushAccess() {
        return pushAccess;
    }

    public ACLLevel getReadAccess() {
        return readAccess;
    }

    public Boolean getRequired() {
        return required != null ? required : false;
    }

    public Boolean getSearchable() {
        // Unlike getRequired and getOptional, this returns the raw value, which may be null.
        return searchable;
    }

    public PropertyDefinition getSubProperty(String keyName) {

        if (null == keyName) {
            return null;
        }
        if (properties == null || properties.size() == 0) {
            return null;
        }

        PropertyDefinition retrievedProperty = null;
        // Linear scan returning the first child whose name matches exactly; null when none does.
        for (PropertyDefinition property : properties) {
            if (property.getName().equals(keyName)) {
                retrievedProperty = property;
                break;
            }
        }

        return retrievedProperty;
    }

    public PropertyType getType() {
        return type;
    }

    public ACLLevel getUpdateAccess() {
        return updateAccess;
    }

    public JsonArray getValidators() {
        if (validators == null) {
            return null;
        }

        return KoinJavaComponent.get(Gson.class, QualifierKt.named("gson")).toJsonTree(validators, JsonArray.class).getAsJsonArray();
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    public Boolean isArray() {

        return isArray != null ? isArray : false;
    }

    /**
     * Create, delete and read checks follow the same rule as update but with no condition on
     * isArray.
     */
    public Boolean isCreatableWithAccess(ACLLevel level) {
        if (createAccess.getNumVal() == ACLLevel.NotSet.getNumVal()) {
            return false;
        }

        return level.getNumVal() >= createAccess.getNumVal();
    }

    public Boolean isDeletableWithAccess(ACLLevel level) {
        if (deleteAccess.getNumVal() == ACLLevel.NotSet.getNumVal()) {
            return false;
        }

        return level.getNumVal() >= deleteAccess.getNumVal();

    }

    public Boolean isReadOnly() {
        return readOnly != null ? readOnly : false;
    }

    public Boolean isReadableWithAccess(ACLLevel level) {

        if (readAccess.getNumVal() == ACLLevel.NotSet.getNumVal()) {
            return false;
        }

        return level.getNumVal() >= readAccess.getNumVal();
    }

    public Boolean isUpdatableWithAccess(ACLLevel level) {

        if (updateAccess.getNumVal() == ACLLevel.NotSet.getNumVal()) {
            return false;
        }

        // Arrays are never updatable here, since they change through push and pull; a non-array
        // needs a level value at least the update level value.
        return (isArray == null || !isArray) && level.getNumVal() >= updateAccess.getNumVal();
    }

    public Boolean isVirtual() {
        return isVirtual != null ? isVirtual : false;
    }

    public void setBaseDefinition(BaseDefinition baseDefinition) {
        this.baseDefinition = baseDefinition;
    }

}
