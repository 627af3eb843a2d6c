package com.lorvirix.axon.model.researchstack.view;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * The map of the location step, found again by its own type among the host's fragments.
 */
public class LocationStepMapFragment extends SupportMapFragment {

    public LocationStepMapFragment() {
        super();
    }
}
