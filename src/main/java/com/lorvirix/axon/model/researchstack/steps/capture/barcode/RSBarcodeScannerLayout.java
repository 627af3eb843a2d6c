/*
 * Shows a camera barcode scanner as a survey step and completes the step with the first decoded
 * text. The constructor inflates the layout; initialize then stores the step and result, and
 * initializeStep wires the submit bar, the permission button and the decoder. It then chooses
 * between the live scanner, a permission message and a no-camera message, and onPermissionGranted
 * makes that choice again. The decode callback, skip, back and save paths all report through
 * callbacks, so setCallbacks must supply them before those paths fire. Window focus and detach
 * events pause or resume the scanner.
 */
package com.lorvirix.axon.model.researchstack.steps.capture.barcode;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoderFactory;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.lorvirix.axon.R;
import com.lorvirix.axon.model.researchstack.view.MDDecoratedBarcodeView;
import com.lorvirix.axon.utils.AxonUtils;

import java.util.Arrays;
import java.util.List;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.permissions.PermissionListener;
import org.researchstack.backbone.ui.permissions.PermissionMediator;
import org.researchstack.backbone.ui.permissions.PermissionResult;
import org.researchstack.backbone.ui.step.layout.StepLayout;
import org.researchstack.backbone.ui.views.SubmitBar;
import org.researchstack.backbone.utils.LocaleUtils;

public class RSBarcodeScannerLayout extends RelativeLayout implements StepLayout, PermissionListener
{
	public Context context;
	public StepCallbacks callbacks;
	public StepResult<String> result;
	public RSBarcodeScannerStep step;

	public MDDecoratedBarcodeView barcodeView;
	public RelativeLayout barcodeViewContainer;
	public LinearLayout cameraErrorContainer;
	public Button requestCameraPermissionButton;
	public TextView error;
	public SubmitBar submitBar;

	/**
	 * Set through setCancelEditMode; together with removeFromBackStack it suppresses the save in
	 * onSaveInstanceState.
	 */
	public boolean isCancelEdit      = false;
	/**
	 * Set through isEditView; it decides whether the skip action reports through onSkipStep or
	 * onSaveStep.
	 */
	public boolean isEditViewVisible = false;
	public boolean removeFromBackStack = false;

	/**
	 * decodeContinuous delivers every decode here. The scanner is paused before saving, so further
	 * reads stop arriving while the step moves on.
	 */
	public BarcodeCallback barcodeCallback = new BarcodeCallback()
	{
		@Override
		public void barcodeResult(BarcodeResult barcodeResult)
		{
			if (barcodeResult != null)
			{
				barcodeView.pause();
				result.setResult(barcodeResult.getText());
				callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, result);
			}
			else
			{
				// A null result only shows a toast; the scanner keeps running and the step stays
				// open.
				Toast.makeText(context, LocaleUtils
					.getLocalizedString(context, R.string.md_barcode_scanner_step_empty),
					Toast.LENGTH_SHORT).show();
			}
		}

		// Candidate points are ignored, so nothing is drawn while a code is being found.
		@Override
		public void possibleResultPoints(List<ResultPoint> resultPoints)
		{
		}
	};

	private DecoderFactory createDecoderFactory()
	{
		// The decoder looks only for these formats; a code in any other format is never reported.
		List<BarcodeFormat> formats = Arrays.asList(
			BarcodeFormat.AZTEC,
			BarcodeFormat.CODABAR,
			BarcodeFormat.CODE_39,
			BarcodeFormat.CODE_93,
			BarcodeFormat.CODE_128,
			BarcodeFormat.DATA_MATRIX,
			BarcodeFormat.EAN_8,
			BarcodeFormat.EAN_13,
			BarcodeFormat.ITF,
			BarcodeFormat.MAXICODE,
			BarcodeFormat.PDF_417,
			BarcodeFormat.QR_CODE,
			BarcodeFormat.RSS_14,
			BarcodeFormat.RSS_EXPANDED,
			BarcodeFormat.UPC_A,
			BarcodeFormat.UPC_E,
			BarcodeFormat.UPC_EAN_EXTENSION);

		return new DefaultDecoderFactory(formats);
	}

	public RSBarcodeScannerLayout(Context context)
	{
		super(context);

		this.context = context;
		this.inflateViews();
	}

	public RSBarcodeScannerLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		this.context = context;
		this.inflateViews();
	}

	public RSBarcodeScannerLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);

		this.context = context;
		this.inflateViews();
	}

	private void inflateViews()
	{
		// Inflating with attachToRoot true makes the layout's views children of this
		// RelativeLayout, which lets findViewById on this find them.
		LayoutInflater.from(getContext()).inflate(R.layout.md_layout_barcode_scanner_step, this, true);
	}

	@Override
	public void initialize(Step step, StepResult result)
	{
		this.step = (RSBarcodeScannerStep) step;
		this.result = result != null ? result : new StepResult<>(step);
		// With barcodeView null, the focus and detach handlers do nothing until initializeStep
		// finds the real view.
		this.barcodeView = null;

		initializeStep();
	}

	public void initializeStep()
	{
		submitBar = findViewById(R.id.submit_bar);

		// An optional step shows only the skip action. A required step hides the whole bar, so a
		// scan is the only way forward.
		if (step.isOptional())
		{
			submitBar.setNegativeAction((v) ->
			{
				if (isEditViewVisible)
				{
					try
					{
						// In edit mode the old result is copied before it is cleared, so
						// onSkipStep gets both the old and the cleared result. If cloning throws,
						// nothing is cleared or reported.
						StepResult clonedResult = (StepResult) result.clone();
						result.setResult(null);
						callbacks.onSkipStep(step, clonedResult, result);
					}
					catch (CloneNotSupportedException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					// Outside edit mode, skipping saves a null answer and moves to the next step.
					result.setResult(null);
					callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, result);
				}
			});

			submitBar.setNegativeTitleColor(step.getPrimaryColor());
			submitBar.getPositiveActionView().setVisibility(View.GONE);
			submitBar.getNegativeActionView().setVisibility(View.VISIBLE);
		}
		else
		{
			submitBar.setVisibility(View.GONE);
		}

		if (step.getStepText() != null)
		{
			TextView stepTextDisplay = (TextView) findViewById(R.id.barcode_step_text);
			stepTextDisplay.setText(step.getStepText());
		}

		barcodeViewContainer = (RelativeLayout) findViewById(R.id.barcode_view_container);
		cameraErrorContainer = (LinearLayout) findViewById(R.id.camera_error_container);
		requestCameraPermissionButton = (Button) findViewById(R.id.button_open_app_settings);
		error = (TextView) findViewById(R.id.camera_error_text);

		barcodeView = (MDDecoratedBarcodeView) findViewById(R.id.barcode_scanner);
		// The decoder factory is set before decoding starts, so the format list applies to the
		// very first frame.
		barcodeView.getBarcodeView().setDecoderFactory(createDecoderFactory());
		// Tell the scanner to keep reading barcodes if it detects them.
		barcodeView.decodeContinuous(barcodeCallback);
		// Remove the text that usually displays below the barcode scanner.
		barcodeView.setStatusText("");
		// Hide the view finder.
		barcodeView.getViewFinder().setVisibility(View.INVISIBLE);

		requestCameraPermissionButton.setOnClickListener((v) ->
		{
			if (context instanceof PermissionMediator
				&& ((PermissionMediator)context)
				.checkIfShouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
			{
				((PermissionMediator)context).requestPermissions(Manifest.permission.CAMERA);
			}
			else
			{
				// The Android OS does not allow an app to show a permissions dialog to the user after
				// the setting Don't ask me again is set, so we open the app's Settings screen instead.
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package", context.getPackageName(), null);
				intent.setData(uri);
				context.startActivity(intent);

				// After Settings is launched, the activity found for this context is finished.
				AxonUtils.getActivity(context).finish();
			}
		});

		submitBar.setEditCancelAction((v) ->
		{
			callbacks.onEditCancelStep();
		});

		// This runs last because every branch touches views found above it.
		updateLayoutBasedUponCameraPermissionAndPresence();
	}

	@Override
	public View getLayout()
	{
		return this;
	}

	@Override
	public boolean isBackEventConsumed()
	{
		// Back saves with ACTION_PREV and a null result. Returning false reports the back event as
		// not consumed.
		callbacks.onSaveStep(StepCallbacks.ACTION_PREV, step, null);
		return false;
	}

	@Override
	public StepResult getStepResult()
	{
		return result;
	}

	@Override
	public void setCallbacks(StepCallbacks callbacks)
	{
		this.callbacks = callbacks;
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		super.onWindowFocusChanged(hasWindowFocus);

		if (barcodeView != null)
		{
			if (hasWindowFocus)
			{
				barcodeView.resume();
			}
			else
			{
				// pauseAndWait blocks until the camera has closed, unlike the plain pause used on
				// detach.
				barcodeView.pauseAndWait();
			}
		}
	}

	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		if (barcodeView != null)
		{
			barcodeView.pause();
		}
	}

	@Override
	public void isEditView(boolean b)
	{
		isEditViewVisible = b;
		// Entering edit mode shows the bar with its edit-cancel action, and skip stays only for
		// optional steps. Passing false changes only the flag, not the views.
		if (isEditViewVisible)
		{
			submitBar.setEditCancelColor(step.getPrimaryColor());
			submitBar.setVisibility(View.VISIBLE);
			submitBar.getEditCancelViewActionView().setVisibility(View.VISIBLE);
			submitBar.getPositiveActionView().setVisibility(View.GONE);
			submitBar.getNegativeActionView().setVisibility(step.isOptional() ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void setCancelEditMode(boolean cancel)
	{
		this.isCancelEdit = cancel;
	}

	@Override
	public @Nullable
	Parcelable onSaveInstanceState()
	{
		// Saves with ACTION_NONE, so the current result is stored without moving to another step.
		if (!isCancelEdit && !removeFromBackStack)
		{
			callbacks.onSaveStep(StepCallbacks.ACTION_NONE, step, result);
		}
		return super.onSaveInstanceState();
	}

	@Override
	public void setRemoveFromBackStack(boolean mode)
	{
		this.removeFromBackStack = mode;
	}

	private boolean needsToRequestPermissions()
	{
		// Any state other than PERMISSION_GRANTED, including denied, counts as needing a request.
		return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
			!= PackageManager.PERMISSION_GRANTED;
	}

	private void handleNoCameraPresent()
	{
		// An optional step with no camera advances at once with a null result. A required step
		// shows the error and hides the permission button, since granting permission cannot supply
		// a camera.
		if(step.isOptional())
		{
			callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, null);
		}
		else
		{
			String message = LocaleUtils.getLocalizedString(context,
				R.string.md_image_capture_step_no_camera_error);

			error.setText(message);
			barcodeViewContainer.setVisibility(View.GONE);
			cameraErrorContainer.setVisibility(View.VISIBLE);
			requestCameraPermissionButton.setVisibility(View.GONE);
		}
	}

	private void updateLayoutBasedUponCameraPermissionAndPresence()
	{
		// Permission is checked before camera presence, so a device with no camera and no
		// permission shows the permission message.
		if (needsToRequestPermissions())
		{
			handleMissingCameraPermission();
		}
		else
		{
			if (!AxonUtils.deviceHasCamera(context))
			{
				handleNoCameraPresent();
			}
			else
			{
				cameraErrorContainer.setVisibility(View.GONE);
				barcodeViewContainer.setVisibility(View.VISIBLE);
				// The camera is started only once permission is granted and a camera is known to
				// exist.
				barcodeView.resume();
			}
		}
	}

	@Override
	public void onPermissionGranted(@NonNull PermissionResult permissionResult)
	{
		// Reruns the whole check, so a device without a camera still falls through to
		// handleNoCameraPresent.
		updateLayoutBasedUponCameraPermissionAndPresence();
	}

	private void handleMissingCameraPermission()
	{
		// Show the request permission message instead of the camera.
		String message = LocaleUtils
			.getLocalizedString(context, R.string.md_camera_permission_not_granted);
		error.setText(message);

		barcodeViewContainer.setVisibility(View.GONE);
		cameraErrorContainer.setVisibility(View.VISIBLE);

		// Style the request permission button.
		requestCameraPermissionButton.setBackgroundColor(step.getPrimaryColor());
		// The button text uses a color picked to contrast with the primary-color background set
		// just above.
		requestCameraPermissionButton
			.setTextColor(AxonUtils.getContrastColor(step.getPrimaryColor()));

		// Show the request permission button.
		requestCameraPermissionButton.setVisibility(View.VISIBLE);
	}
}
