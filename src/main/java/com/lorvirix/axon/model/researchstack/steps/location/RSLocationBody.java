/*
 * Provides a ResearchStack step body where the participant picks a location on a Google map by
 * tapping it, searching an address, or using the device's last known location. The pick is stored
 * in the step result as a "latitude:longitude" string. getBodyView inflates the layout and, when
 * the context is a FragmentActivity, defers setup until the view is attached to a window.
 * updateLayoutBasedUponLocationPermission then shows either a permission prompt or the search box
 * and map, and attaching the map fragment leads to configureMapListeners. Taps, searches run
 * through SearchAddressTaskLoader, and saved answers all end in updateMapLocation, which writes
 * the shared result that getBodyAnswerState and getStepResult read.
 */
package com.lorvirix.axon.model.researchstack.steps.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorvirix.axon.R;
import com.lorvirix.axon.model.researchstack.view.LocationStepMapFragment;
import com.lorvirix.axon.model.researchstack.view.MDEditText;
import com.lorvirix.axon.utils.AxonUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.permissions.PermissionListener;
import org.researchstack.backbone.ui.permissions.PermissionMediator;
import org.researchstack.backbone.ui.permissions.PermissionResult;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;
import org.researchstack.backbone.ui.task.TaskActivity;
import org.researchstack.backbone.utils.LocaleUtils;
import org.researchstack.backbone.utils.TextUtils;

@SuppressLint("ClickableViewAccessibility")
public class RSLocationBody implements StepBody, PermissionListener
{
    /**
     * Geocodes one address string to coordinates off the main thread; setAddress must be called
     * before the load starts, since loadInBackground reads the address field.
     */
    public static class SearchAddressTaskLoader extends AsyncTaskLoader<LatLng>
    {
        public Application context;
        public String address;

        public SearchAddressTaskLoader(Application context)
        {
            super(context);
            this.context = context;
        }

        public void setAddress(String address)
        {
            this.address = address;
        }

        @Override
        public LatLng loadInBackground()
        {
            // The default locale is passed to the geocoder so the lookup uses the device's
            // language and region settings.
            Geocoder coder = new Geocoder(context, Locale.getDefault());
            try
            {
                // Asks for at most one match. A null or empty list or an IOException yields null,
                // which the caller shows as a "cannot find location" toast.
                List<Address> addressList = coder.getFromLocationName(address, 1);
                if(addressList != null && addressList.size() > 0)
                {
                    final Address location = addressList.get(0);
                    return new LatLng(location.getLatitude(), location.getLongitude());
                }

            }
            catch (IOException e)
            {
                e.printStackTrace();
                return null;
            }
            return null;
        }
    }

    /**
     * Set from the parent view's context in getBodyView and cast to FragmentActivity,
     * PermissionMediator or TaskActivity by the methods that need those roles.
     */
    public Context context;

    /**
     * Resolved on first use in updateMapFragmentState and then reused, so later attach and detach
     * calls go through the same manager.
     */
    public FragmentManager parentFragmentManager;
    public InputMethodManager inputMethodManager;
    public FusedLocationProviderClient fusedLocationProviderClient;

    /**
     * Holds the chosen point as "latitude:longitude", e.g. a pick at 52.52, 13.405 stores
     * "52.52:13.405"; getStepResult sets it to null when the step is skipped.
     */
    public StepResult<String> result;
    public View rootLayout;
    /**
     * Stored by getBodyView; when it is 1, getBodyAnswerState returns an invalid answer with a
     * message and highlights the question.
     */
    public int viewType;
    public ViewGroup parent;
    public RSLocationStep step;
    @Nullable
    public TextView questionLabel;
    public MDEditText searchBox;
    public View searchClearButton;
    public View mapFragmentContainer;
    public TextView locationErrorLabel;
    public Button requestLocationPermissionButton;

    /**
     * A single fixed id means at most one address search loader exists; it is destroyed after each
     * result so the next search creates a new one.
     */
    public final int SEARCH_ADDRESS_LOADER = 506;
    /**
     * Suffixed with the step identifier so the maps of different location steps do not share a
     * fragment.
     */
    public final String MAP_FRAGMENT_TAG = "map_fragment";
    /**
     * Kept so getBodyView can remove it before adding it again; it is set back to null when the
     * view detaches.
     */
    public View.OnAttachStateChangeListener layoutAttachStateChangeListener;

    /**
     * A passed-in result is reused so revisiting the step restores the earlier pick; the step is
     * cast to RSLocationStep, so any other step type throws ClassCastException.
     */
    public RSLocationBody(Step step, StepResult result)
    {
        this.step = (RSLocationStep)step;
        this.result = (result != null) ? result : new StepResult<String>(step);
        isStepEmpty.postValue(true);
    }

    private void attachMapFragment(FragmentManager fragmentManager, final String fragmentTag)
    {
        // An existing fragment under the tag is reused unless it is detached or being removed, in
        // which case a new one is added to the map container.
        LocationStepMapFragment mapFragment = (LocationStepMapFragment) fragmentManager.findFragmentByTag(fragmentTag);
        if(mapFragment == null || mapFragment.isDetached() || mapFragment.isRemoving())
        {
            mapFragment = new LocationStepMapFragment();
            // The synchronous commit makes the fragment exist before getMapAsync is called, and
            // allowing state loss keeps it from throwing after the activity state has been saved.
            fragmentManager.beginTransaction().add(R.id.map_fragment_container, mapFragment, fragmentTag).commitNowAllowingStateLoss();
        }
        else
        {
            Log.d("###", "attachMapFragment: Attached: Either Map is Null or is NOT detached.");
        }

        mapFragment.getMapAsync(this::configureMapListeners);
    }

    @SuppressLint("MissingPermission")
    private void configureMapListeners(GoogleMap googleMap)
    {
        // setMyLocationEnabled throws SecurityException without location permission, so the map is
        // left without listeners and the search box stays disabled.
        if (needsToRequestPermissions())
        {
            return;
        }

        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.setMyLocationEnabled(true);

        googleMap.setOnMapClickListener(latLng -> updateMapLocation(googleMap, latLng, true));

        // A non-empty result is split on ':', e.g. "40.7:-74.0" gives latitude 40.7 and longitude
        // -74.0, and the camera jumps there without animation.
        final String mapResult = result.getResult();

        if(!TextUtils.isEmpty(mapResult))
        {
            isStepEmpty.postValue(false);
            String[] latlon = mapResult.split(":");
            updateMapLocation(googleMap, new LatLng(Double.valueOf(latlon[0]), Double.valueOf(latlon[1])), false);
        }

        // Restore the saved answer, or else zoom to the current location.
        if (result.getResults().size() > 0)
        {
            // Reads the "answer" entry of the results map and restores that point in the same
            // "latitude:longitude" format.
            String savedLatLon = result.getResults().get("answer");
            if (savedLatLon != null)
            {
                String[] latlon = savedLatLon.split(":");
                updateMapLocation(googleMap, new LatLng(Double.parseDouble(latlon[0]), Double.parseDouble(latlon[1])), false);
            }
        }
        else if (step.useCurrentLocation())
        {
            // getLastLocation can deliver null when no fix is available, in which case the map
            // keeps its default camera.
            fusedLocationProviderClient.getLastLocation().addOnSuccessListener(location ->
            {
                if (location != null)
                {
                    updateMapLocation(googleMap, new LatLng(location.getLatitude(), location.getLongitude()), true);
                }
            });
        }

        // Enabled only here, after the map is ready and permission is held, because
        // updateLayoutBasedUponLocationPermission disables it.
        searchBox.setEnabled(true);

        searchBox.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) ->
        {
            if (actionId == EditorInfo.IME_ACTION_SEARCH)
            {
                // Disabled while a search runs so no second search starts; onLoadFinished enables
                // it again.
                searchBox.setEnabled(false);
                inputMethodManager.hideSoftInputFromWindow(parent.getWindowToken(), 0);
                // A null editor text is searched as an empty string.
                triggerSearch(searchBox.getText() == null ? "" : searchBox.getText().toString(), googleMap);

                return true;
            }
            // Other editor actions return false and get the default handling.
            return false;
        });
    }

    private void detachMapFragment(FragmentManager fragmentManager, final String fragmentTag)
    {
        // Nothing happens when no fragment is registered under the tag.
        LocationStepMapFragment mapFragment = (LocationStepMapFragment) fragmentManager.findFragmentByTag(fragmentTag);
        if(mapFragment != null)
        {
            fragmentManager.beginTransaction().remove(mapFragment).commitNowAllowingStateLoss();
        }
    }

    private boolean isFieldConsideredValid()
    {
        // An answer only counts while permission is held; an optional step is valid either way.
        boolean hasAnswer = !needsToRequestPermissions() && result != null && !TextUtils.isEmpty(result.getResult());
        return step.isOptional() || hasAnswer;
    }

    private boolean needsToRequestPermissions()
    {
        // Uses the parent view's context, so getBodyView must have set parent first.
        return ContextCompat.checkSelfPermission(parent.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    private void requestLocationPermissions()
    {
        // The system dialog is requested only when a rationale should be shown; otherwise the user
        // is sent to this app's settings page and the current activity is finished.
        if (context instanceof PermissionMediator
                && ((PermissionMediator) context).checkIfShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION))
        {
            ((PermissionMediator) context).requestPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        else
        {
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            context.startActivity(intent);
            AxonUtils.getActivity(context).finish();
        }
    }

    private void triggerSearch(String address, GoogleMap googleMap)
    {
        // The context is cast to FragmentActivity here, so any other context type throws
        // ClassCastException.
        LoaderManager loaderManager = LoaderManager.getInstance((FragmentActivity) context);
        // initLoader returns a loader still alive under this id, or calls onCreateLoader to build
        // a new one bound to these callbacks and this GoogleMap.
        Loader<LatLng> searchTaskloader = loaderManager.initLoader(SEARCH_ADDRESS_LOADER, null, new LoaderManager.LoaderCallbacks<LatLng>()
                {
                    @NonNull
                    @Override
                    public Loader<LatLng> onCreateLoader(int id, @Nullable Bundle args)
                    {
                        return new SearchAddressTaskLoader((Application) context.getApplicationContext());
                    }

                    @Override
                    public void onLoadFinished(@NonNull Loader<LatLng> loader, LatLng data)
                    {
                        if (data != null)
                        {
                            updateMapLocation(googleMap, data, true);
                        }
                        else
                        {
                            Toast.makeText(context, LocaleUtils.getLocalizedString(context, R.string.cannot_find_location), Toast.LENGTH_SHORT).show();
                        }

                        searchBox.setEnabled(true);

                        // Destroying the loader makes the next search create a new loader with
                        // fresh callbacks instead of getting this result again.
                        loaderManager.destroyLoader(SEARCH_ADDRESS_LOADER);
                    }

                    @Override
                    public void onLoaderReset(@NonNull Loader<LatLng> loader)
                    {

                    }
                }
        );
        ((SearchAddressTaskLoader) searchTaskloader).setAddress(address);
        // The address is set after initLoader returns and before forceLoad, which starts
        // loadInBackground even if an earlier result exists.
        searchTaskloader.forceLoad();
    }

    private void updateLayoutBasedUponLocationPermission()
    {
        // Without permission, only the error text and the permission button are shown and the map
        // fragment is removed; with permission, the question, search box and map are shown and the
        // map is attached.
        if (needsToRequestPermissions())
        {
            if(questionLabel !=null)
            {
                questionLabel.setVisibility(View.GONE);
            }
            searchBox.setVisibility(View.GONE);
            searchClearButton.setVisibility(View.GONE);
            mapFragmentContainer.setVisibility(View.GONE);

            locationErrorLabel.setVisibility(View.VISIBLE);
            requestLocationPermissionButton.setVisibility(View.VISIBLE);

            updateMapFragmentState(false);
        }
        else
        {
            locationErrorLabel.setVisibility(View.GONE);
            requestLocationPermissionButton.setVisibility(View.GONE);

            if(questionLabel != null)
            {
                questionLabel.setVisibility(View.VISIBLE);
                questionLabel.setText(step.getQuestion());
                questionLabel.setTextColor(step.getPrincipalTextColor());
            }

            searchBox.setVisibility(View.VISIBLE);
            searchBox.styleView(step.getColorSecondary());

            searchClearButton.setVisibility(View.VISIBLE);
            mapFragmentContainer.setVisibility(View.VISIBLE);

            if (step.getPlaceholder() != null && !step.getPlaceholder().isEmpty())
            {
                searchBox.setHint(step.getPlaceholder());
            }

            // Stays disabled until configureMapListeners enables it once the map is ready.
            searchBox.setEnabled(false);

            updateMapFragmentState(true);
        }
    }

    private void updateMapFragmentState(boolean shouldBeAttached)
    {
        // E.g. a step identifier "home" gives the tag "map_fragmenthome".
        final String mapFragmentTag = MAP_FRAGMENT_TAG + step.getIdentifier();

        // Resolve the fragment manager on first use
        if(parentFragmentManager == null)
        {
            // The current step fragment's child manager is tried first so the map lives inside
            // that fragment; the activity's manager is the fallback.
            if(context instanceof TaskActivity && ((TaskActivity) context).getCurrentFragment() != null)
            {
                parentFragmentManager = ((TaskActivity) context).getCurrentFragment().getChildFragmentManager();
            }

            if(parentFragmentManager == null && context instanceof FragmentActivity)
            {
                parentFragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
            }
        }

        // Attaching also needs the root view to be in a window; every other FragmentActivity case,
        // including a detach event, removes the map fragment.
        if(rootLayout.isAttachedToWindow() && context instanceof FragmentActivity && shouldBeAttached)
        {
            attachMapFragment(parentFragmentManager, mapFragmentTag);
        }
        else if(context instanceof FragmentActivity)
        {
            detachMapFragment(parentFragmentManager, mapFragmentTag);
        }
        else
        {
            // Without a FragmentActivity the map cannot be managed, so its container is hidden.
            Log.d("###", "updateLayoutMap: Invalid context (not FragmentActivity); hiding map container.");
            AxonUtils.assertDebugMode("Context must be a fragment activity");
            mapFragmentContainer.setVisibility(View.GONE);
        }
    }

    private void updateMapLocation(@NonNull final GoogleMap googleMap, @NonNull final LatLng latLng, final boolean animate)
    {
        // Drawing is posted to the main looper, while the result string is written at once on the
        // calling thread.
        isStepEmpty.postValue(false);
        new Handler(Looper.getMainLooper()).post(() ->
        {
            // Clearing first leaves only one marker on the map.
            googleMap.clear();
            googleMap.addMarker(new MarkerOptions().position(latLng));
            if (animate)
            {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, step.getDefaultZoomLevel()));
            }
            else
            {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, step.getDefaultZoomLevel()));
            }
        });
        // Joins the two doubles with ':', e.g. 48.8584 and 2.2945 give "48.8584:2.2945", the
        // format configureMapListeners splits again.
        result.setResult(latLng.latitude + ":" + latLng.longitude);
    }

    private void updateTextColorCompat(@Nullable TextView textView, @ColorRes int colorRes)
    {
        if(textView != null && context != null)
        {
            textView.setTextColor(ContextCompat.getColor(context, colorRes));
        }
    }

    public BodyAnswer getBodyAnswerState()
    {
        // View types other than 1 get the plain INVALID answer with no message or color change.
        BodyAnswer ret = BodyAnswer.INVALID;

        if (isFieldConsideredValid())
        {
            updateTextColorCompat(questionLabel, R.color.md_step_text_entry_color);
            ret = BodyAnswer.VALID;
        }
        else
        {
            if (viewType == 1)
            {
                updateTextColorCompat(questionLabel, R.color.emphasis);

                ret = new BodyAnswer(false, R.string.md_location_step_empty);
            }
        }

        return ret;
    }

    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent)
    {
        // Inflated only once, so repeated calls return the same view; the view lookups and
        // listeners below are set again on each call.
        if (rootLayout == null)
        {
            rootLayout = inflater.inflate(R.layout.md_body_location_step, parent, false);
        }

        this.parent = parent;
        this.viewType = viewType;

        context = parent.getContext();

        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
        questionLabel = rootLayout.findViewById(R.id.question);
        searchBox = rootLayout.findViewById(R.id.location_search);
        searchClearButton = rootLayout.findViewById(R.id.clear_button);
        mapFragmentContainer = rootLayout.findViewById(R.id.map_fragment_container);
        locationErrorLabel = rootLayout.findViewById(R.id.location_error_text);
        requestLocationPermissionButton = rootLayout.findViewById(R.id.button_open_app_settings);

        // Clearing the text leaves the chosen location in the result unchanged.
        searchClearButton.setOnClickListener(view -> searchBox.setText(""));

        requestLocationPermissionButton.setBackgroundColor(step.getPrimaryColor());
        requestLocationPermissionButton.setTextColor(AxonUtils.getContrastColor(step.getPrimaryColor()));
        requestLocationPermissionButton.setOnClickListener(view -> requestLocationPermissions());

        // Without a FragmentActivity the map cannot be managed through attach/detach callbacks
        if(!(parent.getContext() instanceof FragmentActivity))
        {
            // A listener from an earlier call is dropped so its attach callback cannot update this
            // layout.
            if(layoutAttachStateChangeListener != null)
            {
                rootLayout.removeOnAttachStateChangeListener(layoutAttachStateChangeListener);
            }

            updateLayoutBasedUponLocationPermission();
        }
        else
        {
            if(layoutAttachStateChangeListener == null)
            {
                // The listener removes itself and nulls the field on detach, so the next
                // getBodyView builds a new one.
                layoutAttachStateChangeListener = new View.OnAttachStateChangeListener()
                {
                    @Override
                    public void onViewAttachedToWindow(View v)
                    {
                        updateLayoutBasedUponLocationPermission();
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v)
                    {
                        updateMapFragmentState(false);

                        rootLayout.removeOnAttachStateChangeListener(this);

                        layoutAttachStateChangeListener = null;
                    }
                };
            }

            // Removing before adding keeps a single registration when getBodyView runs again with
            // the same listener.
            rootLayout.removeOnAttachStateChangeListener(layoutAttachStateChangeListener);
            rootLayout.addOnAttachStateChangeListener(layoutAttachStateChangeListener);
        }

        return rootLayout;
    }

    /**
     * Skipping clears the stored location; hiding the keyboard uses parent's window token, so
     * getBodyView must have run before this.
     */
    public StepResult getStepResult(boolean skipped)
    {
        if (skipped)
        {
            result.setResult(null);
        }

        inputMethodManager.hideSoftInputFromWindow(parent.getWindowToken(), 0);
        return result;
    }

    /**
     * Called by the permission mediator when the requested permission is granted, to replace the
     * permission prompt with the search box and map.
     */
    @Override
    public void onPermissionGranted(@NonNull PermissionResult result)
    {
        updateLayoutBasedUponLocationPermission();
    }
}
