package com.lorvirix.cortex.model.contextobjects;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lorvirix.cortex.AssetManager;
import com.lorvirix.cortex.callbacks.BooleanCallback;
import com.lorvirix.cortex.model.primitives.ObjectId;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import org.koin.core.qualifier.QualifierKt;
import org.koin.java.KoinJavaComponent;

/**
 * Facets are assets that are attached to the context. They can be either images, documents, or other arbitrary files.
 */
public class Facet implements Serializable {
    public String ETag;
    public String path;
    public String name;
    public String filename;
    public String url;
    public FacetState state;
    public Integer location;
    public String mime;
    public Long size;
    public ObjectId creator;
    public Boolean isPrivate;

    /**
     * Filled in lazily by getCacheFilename and kept for the life of this object.
     */
    public String cacheFilename;

    /**
     * Default constructor. Deserializes the json object into a Facet class.
     */
    public Facet(JsonObject facetObject, @NonNull CortexParser cortexParser) {
        ETag = cortexParser.parse(facetObject, "ETag", String.class);
        path = cortexParser.parse(facetObject, "path", String.class);
        name = cortexParser.parse(facetObject, "name", String.class);
        filename = cortexParser.parse(facetObject, "filename", String.class);
        url = cortexParser.parse(facetObject, "url", String.class);

        // A missing "state" key gives Unknown. A key that is present but does not parse to an
        // integer leaves state null.
        if (facetObject.get("state") != null) {
            Integer facetState = cortexParser.parse(facetObject, "state", Integer.class);
            if (null != facetState) {
                state = FacetState.getValue(facetState);
            }
        } else {
            state = FacetState.Unknown;
        }

        location = cortexParser.parse(facetObject, "location", Integer.class);

        mime = cortexParser.parse(facetObject, "mime", String.class);

        size = cortexParser.parse(facetObject, "size", Long.class);

        creator = cortexParser.parse(facetObject, "creator", ObjectId.class);

        isPrivate = cortexParser.parse(facetObject, "private", Boolean.class);
    }

    /**
     * Returns the facet as a API-compliant hash map.
     */
    public Map<String, Object> apiRepresentation() {
        Gson gson = KoinJavaComponent.get(Gson.class, QualifierKt.named("gson"));
        JsonObject facetJson = gson.toJsonTree(this, this.getClass()).getAsJsonObject();
        return gson.fromJson(facetJson, Map.class);
    }

    /**
     * Cache the data for this facet.
     *
     * @param facetData The data to cache.
     * @param callback  To inform caller of success or failure.
     */
    public void cacheData(Object facetData, BooleanCallback callback) {
        // Null data is reported as failure right away and nothing is written.
        if (null == facetData) {
            if (null != callback) {
                callback.call(false);
            }
            return;
        }

        String cacheFname = this.getCacheFilename();

        try {
            AssetManager assetManager = KoinJavaComponent.get(AssetManager.class);
            CortexUtils cortexUtils = KoinJavaComponent.get(CortexUtils.class);
            assetManager.saveData(cortexUtils.serializeObject(facetData), cacheFname, callback);
        } catch (IOException e) {
            e.printStackTrace();
            if (null != callback) {
                callback.call(false);
            }
        }
    }

    /**
     * Cache the bitmap.
     */
    public void cacheImage(Bitmap facetImage, Bitmap.CompressFormat compressFormat, BooleanCallback callback) {
        // Both the bitmap and the format are required. A missing one reports failure without
        // touching the cache.
        if (null == facetImage || null == compressFormat) {
            if (null != callback) {
                callback.call(false);
            }
            return;
        }

        String cacheFname = this.getCacheFilename();

        AssetManager assetManager = KoinJavaComponent.get(AssetManager.class);
        // Quality 100 is the maximum. Lossless formats such as PNG ignore it.
        assetManager.saveImage(facetImage, compressFormat, 100, cacheFname, callback);
    }

    /**
     * Memoized on first call as the path-based file name plus "_" and the ETag. With no ETag the
     * suffix is "-to-be-determined-", and that name sticks even if ETag is set later.
     */
    public String getCacheFilename() {
        if (null == cacheFilename) {
            CortexUtils cortexUtils = KoinJavaComponent.get(CortexUtils.class);
            String cacheFname = cortexUtils.getPathAsFileName(path);
            if (null != ETag && ETag.length() != 0) {
                cacheFname += "_" + ETag;
            } else {
                cacheFname += "-to-be-determined-";
            }

            cacheFilename = cacheFname;
        }

        return cacheFilename;
    }

    /**
     * Gets the object id representing the creator.
     */
    public ObjectId getCreator() {
        return creator;
    }

    /**
     * Gets the E-Tag associated with the facet.
     */
    public String getETag() {
        return ETag;
    }

    /**
     * Gets the filename.
     */
    public String getFilename() {
        return filename;
    }

    /**
     * Gets the location
     */
    public Integer getLocation() {
        return location;
    }

    /**
     * Gets the MIME type.
     */
    public String getMime() {
        return mime;
    }

    /**
     * Gets the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the API path.
     */
    public String getPath() {
        return path;
    }

    /**
     * Gets the size. Will return 0 if size is not set.
     */
    public Long getSize() {
        // A missing size reads as 0, never null.
        return size != null ? size : 0;
    }

    /**
     * Gets the state.
     */
    public FacetState getState() {
        return state;
    }

    /**
     * Gets the URL of the facet.
     */
    @Nullable
    public String getUrl() {
        return url;
    }

    /**
     * Returns whether the file for this facet is cached or not.
     */
    public boolean isCached() {
        AssetManager assetManager = KoinJavaComponent.get(AssetManager.class);
        // This resolves the cache name first, so it also fixes cacheFilename if it was not yet
        // set.
        return assetManager.isFileCachedWithFileName(this.getCacheFilename());
    }

    /**
     * Returns whether the Facet is set to private. Defaults to false if the privacy setting is not set.
     */
    public Boolean isPrivate() {
        // A missing "private" key reads as false.
        return isPrivate == null ? false : isPrivate;
    }
}
