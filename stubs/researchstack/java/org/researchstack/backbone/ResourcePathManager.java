/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone;

/** Turns a link found in step HTML into a path ViewWebDocumentActivity can open. */
public class ResourcePathManager {
    private static final ResourcePathManager INSTANCE = new ResourcePathManager();
    /** Folder of the app's bundled documents, for relative names. */
    private static final String ASSET_ROOT = "file:///android_asset/";

    public static ResourcePathManager getInstance() {
        return INSTANCE;
    }

    /** URLs with a scheme pass through unchanged; a bare name is taken from the bundled documents. */
    public String generateAbsolutePath(int type, String path) {
        if (path == null || path.contains(":")) {
            return path;
        }
        return ASSET_ROOT + (path.startsWith("/") ? path.substring(1) : path);
    }
}
