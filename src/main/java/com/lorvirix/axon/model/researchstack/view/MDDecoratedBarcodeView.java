/*
 * Adds no behaviour of its own. The three constructors pass straight to the matching
 * DecoratedBarcodeView constructors, so the view can be created in code or inflated from XML.
 */
package com.lorvirix.axon.model.researchstack.view;

import android.content.Context;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * The camera barcode scanner of the barcode step.
 */
public class MDDecoratedBarcodeView extends DecoratedBarcodeView {

    public MDDecoratedBarcodeView(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this constructor.
     */
    public MDDecoratedBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MDDecoratedBarcodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
