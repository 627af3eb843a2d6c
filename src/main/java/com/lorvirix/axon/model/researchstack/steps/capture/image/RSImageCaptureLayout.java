/*
 * initialize builds the views in code, sets up the submit bar and registers an activity-result
 * launcher keyed by the step id. capture() checks the camera permission, creates a new file and
 * launches the camera app on that file's content URI. The launcher's callback then stores the file
 * path in the step result, refreshes the preview and enables Next. The result, pendingPhoto and
 * the views are shared between these paths, so initialize must run before any button is pressed,
 * and setCallbacks before the submit bar is used. The launcher is unregistered when the view
 * leaves the window.
 */
package com.lorvirix.axon.model.researchstack.steps.capture.image;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.lorvirix.axon.AxonSessionInfo;
import com.lorvirix.axon.R;
import com.lorvirix.axon.utils.AxonUtils;
import com.lorvirix.cortex.model.contextobjects.Facet;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.permissions.PermissionListener;
import org.researchstack.backbone.ui.permissions.PermissionMediator;
import org.researchstack.backbone.ui.permissions.PermissionResult;
import org.researchstack.backbone.ui.step.layout.StepLayout;
import org.researchstack.backbone.ui.views.SubmitBar;
import org.researchstack.backbone.utils.LocaleUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.UUID;

/**
 * Image capture step: shows the template image (if any), takes a photo with the device camera
 * app and answers with the local path of the photo file.
 */
public class RSImageCaptureLayout extends LinearLayout implements StepLayout, PermissionListener {

    /**
     * This extra name and value are added to the camera intent only when the step asks for the
     * front camera.
     */
    private static final String EXTRA_CAMERA_FACING = "android.intent.extras.CAMERA_FACING";
    private static final int CAMERA_FACING_FRONT = 1;

    private final Context context;
    private StepCallbacks callbacks;
    /**
     * Holds the absolute path of the accepted photo, or null while no photo has been taken or
     * after a skip.
     */
    private StepResult<String> result;
    private RSImageCaptureStep step;

    private ImageView preview;
    private TextView error;
    private Button captureButton;
    private SubmitBar submitBar;

    private ActivityResultLauncher<Uri> takePicture;
    /**
     * The file handed to the camera app for the capture in progress. The result callback reads it
     * back to check that a photo was written.
     */
    private File pendingPhoto;

    private boolean isCancelEdit = false;
    /**
     * Decides what the skip action does: in the edit view it calls onSkipStep with the old and the
     * cleared result, otherwise it saves an empty answer.
     */
    private boolean isEditViewVisible = false;
    private boolean removeFromBackStack = false;

    public RSImageCaptureLayout(Context context) {
        super(context);
        this.context = context;
        setOrientation(VERTICAL);
    }

    @Override
    public void initialize(Step step, StepResult result) {
        this.step = (RSImageCaptureStep) step;
        // From here on result is never null, which updateSubmitBar, showImage and the submit
        // actions depend on.
        this.result = result != null ? result : new StepResult<>(step);
        // Clears earlier views so that calling initialize again does not duplicate them.
        removeAllViews();

        addText(this.step.getText(), 20);
        addText(this.step.getDescription(), 16);

        preview = new ImageView(context);
        preview.setAdjustViewBounds(true);
        preview.setContentDescription(this.step.getAccessibilityInstructions());
        // A height of 0 with weight 1 makes the preview fill whatever vertical space the texts and
        // buttons leave.
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        error = new TextView(context);
        error.setVisibility(View.GONE);
        addView(error);

        captureButton = new Button(context);
        captureButton.setText(android.R.string.ok);
        captureButton.setContentDescription(this.step.getAccessibilityHint());
        captureButton.setOnClickListener(v -> capture());
        addView(captureButton);

        submitBar = new SubmitBar(context);
        addView(submitBar);
        initializeSubmitBar();

        // Order matters: showImage needs preview, and the permission check needs both error and
        // captureButton to exist.
        registerCamera();
        showImage();
        updateLayoutBasedUponCameraPermissionAndPresence();
    }

    private void addText(String text, int sizeSp) {
        if (!TextUtils.isEmpty(text)) {
            TextView textView = new TextView(context);
            textView.setTextSize(sizeSp);
            textView.setText(text);
            addView(textView);
        }
    }

    private void initializeSubmitBar() {
        submitBar.setPositiveTitle(LocaleUtils.getLocalizedString(context, R.string.md_next));
        // The callbacks are read only when a button is tapped, so setCallbacks may come after
        // initialize.
        submitBar.setPositiveAction(v -> callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, result));
        if (step.isOptional()) {
            submitBar.setNegativeTitleColor(step.getPrimaryColor());
            submitBar.setNegativeAction(v -> {
                if (isEditViewVisible) {
                    try {
                        // The result is cloned before being cleared, so onSkipStep gets both the
                        // old answer and the emptied one.
                        StepResult clonedResult = (StepResult) result.clone();
                        result.setResult(null);
                        callbacks.onSkipStep(step, clonedResult, result);
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                } else {
                    result.setResult(null);
                    callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, result);
                }
            });
        } else {
            // A required step cannot be skipped, so its negative button is hidden.
            submitBar.getNegativeActionView().setVisibility(View.GONE);
        }
        submitBar.setEditCancelAction(v -> callbacks.onEditCancelStep());
        submitBar.setEditSaveAction(v -> callbacks.onSaveStep(StepCallbacks.ACTION_EDIT_SAVE, step, result));
        updateSubmitBar();
    }

    private void updateSubmitBar() {
        // Next becomes usable only once a photo path is stored.
        if (result.getResult() != null) {
            submitBar.setPositiveActionEnabled(step.getPrimaryColor());
        } else {
            submitBar.setPositiveActionDisabled();
        }
    }

    /**
     * The camera app writes the photo to a file shared through the app's file provider.
     */
    private void registerCamera() {
        // Registering needs the activity's result registry; without a ComponentActivity,
        // takePicture stays null and capture() does nothing.
        if (!(context instanceof ComponentActivity)) {
            return;
        }
        final boolean front = step.useFrontCamera();
        // A registry key that includes the step id keeps each step's launcher separate.
        // Registering straight on the registry, rather than through a lifecycle owner, needs the
        // manual unregister in onDetachedFromWindow.
        takePicture = ((ComponentActivity) context).getActivityResultRegistry().register(
                "md_image_capture_" + step.getIdentifier(),
                new ActivityResultContracts.TakePicture() {
                    @NonNull
                    @Override
                    public Intent createIntent(@NonNull Context context, @NonNull Uri input) {
                        Intent intent = super.createIntent(context, input);
                        if (front) {
                            intent.putExtra(EXTRA_CAMERA_FACING, CAMERA_FACING_FRONT);
                        }
                        return intent;
                    }
                },
                taken -> {
                    // The path is stored only when the camera reports success and the file is
                    // non-empty. If the user cancels, the previous result and preview stay as they
                    // were.
                    if (Boolean.TRUE.equals(taken) && pendingPhoto != null && pendingPhoto.length() > 0) {
                        result.setResult(pendingPhoto.getAbsolutePath());
                        showImage();
                        updateSubmitBar();
                    }
                });
    }

    private void capture() {
        // Without permission the tap only requests it. onPermissionGranted refreshes the layout,
        // and the user taps again to take the photo.
        if (!AxonUtils.deviceHasCameraPermission(context)) {
            if (context instanceof PermissionMediator) {
                ((PermissionMediator) context).requestPermissions(this, Manifest.permission.CAMERA);
            }
            return;
        }
        if (takePicture == null) {
            return;
        }
        File folder = new File(AxonSessionInfo.Companion.getGeneralOutputDirectory(context), "images");
        folder.mkdirs();
        // A random name makes each capture a new file, so an earlier photo is not overwritten by a
        // retake.
        pendingPhoto = new File(folder, UUID.randomUUID() + ".jpg");
        // The authority must match the FileProvider the app declares, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", pendingPhoto);
        takePicture.launch(uri);
    }

    /**
     * The photo taken, else the template image of the step.
     */
    private void showImage() {
        Bitmap bitmap = null;
        if (result.getResult() != null) {
            // If the file cannot be decoded, the bitmap is null and the preview is cleared.
            bitmap = BitmapFactory.decodeFile(result.getResult());
        } else {
            Facet template = step.getTemplateImage();
            if (template != null && template.getFilename() != null) {
                try {
                    // The template is read by its facet file name from the general output
                    // directory. If the file is missing, the preview shows nothing.
                    bitmap = AxonUtils.getBitmapFromFile(AxonSessionInfo.Companion.getGeneralOutputDirectory(context), template.getFilename());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        preview.setImageBitmap(bitmap);
    }

    private void updateLayoutBasedUponCameraPermissionAndPresence() {
        // With permission missing, the capture button stays visible so that a tap can ask for
        // permission. Only a device with no camera hides it.
        if (!AxonUtils.deviceHasCameraPermission(context)) {
            error.setText(LocaleUtils.getLocalizedString(context, R.string.md_camera_permission_not_granted));
            error.setVisibility(View.VISIBLE);
        } else if (!AxonUtils.deviceHasCamera(context)) {
            error.setText(LocaleUtils.getLocalizedString(context, R.string.md_image_capture_step_no_camera_error));
            error.setVisibility(View.VISIBLE);
            captureButton.setVisibility(View.GONE);
        } else {
            error.setVisibility(View.GONE);
            captureButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPermissionGranted(@NonNull PermissionResult permissionResult) {
        updateLayoutBasedUponCameraPermissionAndPresence();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (takePicture != null) {
            takePicture.unregister();
        }
    }

    @Override
    public View getLayout() {
        return this;
    }

    @Override
    public StepResult getStepResult() {
        return result;
    }

    @Override
    public boolean isBackEventConsumed() {
        // Saves the current answer with ACTION_PREV and returns false, so the back event still
        // goes on to the host.
        callbacks.onSaveStep(StepCallbacks.ACTION_PREV, step, result);
        return false;
    }

    @Override
    public void setCancelEditMode(boolean cancel) {
        this.isCancelEdit = cancel;
    }

    @Override
    public void setCallbacks(StepCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void isEditView(boolean isEditView) {
        isEditViewVisible = isEditView;
        // The submit bar switches between the normal and the edit buttons; in edit mode both edit
        // buttons take the step's primary colour.
        submitBar.updateView(isEditView);
        if (isEditView) {
            submitBar.setEditCancelColor(step.getPrimaryColor());
            submitBar.setEditSaveColor(step.getPrimaryColor());
        }
    }

    @Override
    public void setRemoveFromBackStack(boolean removeFromBackStack) {
        this.removeFromBackStack = removeFromBackStack;
    }
}
