/*
 * Callback for a click on a drawing preview, receiving that drawing's wrapper.
 */
package com.raldetia.mcaliper.view.activity;

import com.raldetia.mcaliper.model.dto.DrawingWrapper;

public interface OnDrawingPreviewClickListener {

    void onDrawingPreviewClick(DrawingWrapper drawingWrapper);
}
