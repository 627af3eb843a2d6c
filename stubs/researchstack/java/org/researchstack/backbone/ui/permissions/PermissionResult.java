/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.ui.permissions;

import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

/** The answers to one permission request. */
public class PermissionResult {
    private final Map<String, Boolean> granted = new HashMap<>();

    public PermissionResult(String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            granted.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
    }

    public boolean containsResult(String permission) {
        return granted.containsKey(permission);
    }

    public boolean isGranted(String permission) {
        return Boolean.TRUE.equals(granted.get(permission));
    }
}
