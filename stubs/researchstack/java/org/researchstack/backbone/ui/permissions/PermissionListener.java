/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.ui.permissions;

import androidx.annotation.NonNull;

/** Receives the outcome of a permission request made through a PermissionMediator. */
public interface PermissionListener {
    void onPermissionGranted(@NonNull PermissionResult result);
}
