package com.raldetia.mcaliper;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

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

    @ForType(AbsSpinner.class)
    interface AbsSpinnerReflector {
        @Direct
        void setSelection(int position);
    }
}
