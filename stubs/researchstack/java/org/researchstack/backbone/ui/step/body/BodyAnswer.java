/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.ui.step.body;

import android.content.Context;

import org.researchstack.backbone.R;
import org.researchstack.backbone.utils.LocaleUtils;

/** Whether a body's answer can be saved, and if not why. */
public class BodyAnswer {
    public static final BodyAnswer VALID = new BodyAnswer(true, 0);
    public static final BodyAnswer INVALID = new BodyAnswer(false, R.string.rsb_invalid_answer_default);

    private final boolean valid;
    private final int reasonResId;
    private final String[] formatArgs;
    private final String reason;

    public BodyAnswer(boolean isValid, int reasonResId, String... formatArgs) {
        this.valid = isValid;
        this.reasonResId = reasonResId;
        this.formatArgs = formatArgs;
        this.reason = null;
    }

    public BodyAnswer(boolean isValid, String reason) {
        this.valid = isValid;
        this.reasonResId = 0;
        this.formatArgs = new String[0];
        this.reason = reason;
    }

    public boolean isValid() {
        return valid;
    }

    /** The reason for the user, in the preferred language. */
    public String getString(Context context) {
        if (reason != null) {
            return reason;
        }
        int res = reasonResId != 0 ? reasonResId : R.string.rsb_invalid_answer_default;
        return formatArgs.length == 0 ? LocaleUtils.getLocalizedString(context, res)
                : LocaleUtils.getLocalizedString(context, res, (Object[]) formatArgs);
    }
}
