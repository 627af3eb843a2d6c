package com.lorvirix.cortex.model.contextobjects;

import java.util.List;

/**
 * A file processor of a File property ("processors" entries), read by Gson.
 */
public class FacetDefinition {
    public String name;
    public String type;
    public String source;
    public List<String> mimes;
}
