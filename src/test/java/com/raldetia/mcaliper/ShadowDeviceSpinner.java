package com.raldetia.mcaliper;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;
import android.widget.AdapterView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAdapterView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host shadow: a spinner's setSelection runs as on a device, where onItemSelected follows in the
 * next layout pass; Robolectric's own shadow calls the listener during setSelection.
 */
@Implements(AbsSpinner.class)
public class ShadowDeviceSpinner extends ShadowAdapterView {

    @RealObject
    private AbsSpinner realSpinner;

    @Implementation
    protected void setSelection(int position) {
        reflector(AbsSpinnerReflector.class, realSpinner).setSelection(position);
    }

    /** Robolectric's shadow keeps the listener to itself; the real spinner needs it to call it. */
    @Implementation
    protected void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        super.setOnItemSelectedListener(listener);
        reflector(AdapterViewReflector.class, realSpinner).setOnItemSelectedListener(listener);
    }

    @ForType(AbsSpinner.class)
    interface AbsSpinnerReflector {
        @Direct
        void setSelection(int position);
    }

    @ForType(AdapterView.class)
    interface AdapterViewReflector {
        @Direct
        void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener);
    }
}
