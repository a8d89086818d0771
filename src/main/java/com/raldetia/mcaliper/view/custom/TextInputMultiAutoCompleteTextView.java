package com.raldetia.mcaliper.view.custom;

import android.content.Context;
import com.google.android.material.textfield.TextInputLayout;
import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * {@link AppCompatMultiAutoCompleteTextView} that passes the hint of a parent {@link TextInputLayout} to the input
 * editor when it has no hint of its own.
 */
public class TextInputMultiAutoCompleteTextView extends AppCompatMultiAutoCompleteTextView {

    public TextInputMultiAutoCompleteTextView(Context context) {
        super(context);
    }

    public TextInputMultiAutoCompleteTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public TextInputMultiAutoCompleteTextView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // Runs only when a connection exists and no own hint was set, so an own hint always wins.
        if (connection != null && outAttrs.hintText == null) {
            // If we don't have a hint and our parent is a TextInputLayout, use its hint for the
            // EditorInfo. This allows us to display a hint in 'extract mode'.
            ViewParent parent = getParent();
            // Only the direct parent is checked; a TextInputLayout further up is not found.
            if (parent instanceof TextInputLayout) {
                outAttrs.hintText = ((TextInputLayout) parent).getHint();
            }
        }
        // The connection is returned unchanged, including when it is null.
        return connection;
    }
}
