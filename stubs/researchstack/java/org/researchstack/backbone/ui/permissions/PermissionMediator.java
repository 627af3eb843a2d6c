/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.ui.permissions;

/** Implemented by the activity hosting steps: asks for runtime permissions on their behalf. */
public interface PermissionMediator {
    boolean checkIfShouldShowRequestPermissionRationale(String permission);

    /** The answer goes to the current step layout if it is a PermissionListener. */
    void requestPermissions(String... permissions);

    void requestPermissions(PermissionListener listener, String... permissions);
}
