package com.lorvirix.cortex.model.contextobjects;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.lorvirix.cortex.model.DateParseFormat;

import java.text.ParseException;
import java.util.Date;

/**
 * Implementation of the PropertyInstance class to handle dates.
 */
public class DatePropertyInstance extends PropertyInstance {

    /**
     * Constructor. This will parse the json element into date value based on the given date format. If the element is null,
     * or if it cannot be parsed, the value will be nulled out.
     */
    public DatePropertyInstance(DateParseFormat dateFormat, JsonElement jsonElement, CortexParser cortexParser) {
        // Only JsonNull is treated as an explicit empty value. Any other element goes through
        // getAsString and the date parser.
        if (jsonElement instanceof JsonNull) {
            value = null;
        } else {
            try {
                value = cortexParser.dateFromString(jsonElement.getAsString(), dateFormat);
            } catch (ParseException e) {
                value = null;
            } catch (UnsupportedOperationException ex) {
                // Objects and other non-primitive elements make getAsString throw. The property
                // then ends up null instead of failing construction.
                value = null;
            }
        }

    }

    @Override
    public Date getValue() {
        if (value == null) {
            return null;
        }

        Date dateValue = (Date) value;
        // Returns a new Date with the same time, so callers cannot change the stored instant
        // through the returned object.
        return new Date(dateValue.getTime());
    }

}
