/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.utils;

import android.content.Context;
import android.util.TypedValue;

/** Resource helpers. */
public class ResUtils {
    private ResUtils() {
    }

    /** The resource a theme attribute points to; throws if the theme does not set it. */
    public static int resolveOrThrow(Context context, int attrRes) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attrRes, value, true) || value.resourceId == 0) {
            throw new IllegalArgumentException("Theme attribute not set: " + context.getResources().getResourceName(attrRes));
        }
        return value.resourceId;
    }
}
