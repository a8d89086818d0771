/*
 * Contract for a shape in a drawing. Each shape draws itself at an offset and scale, reports its
 * bounds, answers a touch test against measurement lines, writes itself to JSON and can travel in
 * a Parcel.
 */
package com.raldetia.mcaliper.model.dto;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcelable;
import android.util.JsonWriter;

import com.raldetia.caliperdriver.MeasurementUnit;

import java.io.IOException;

public interface DrawingElement extends Parcelable {
    void draw(Canvas canvas, Paint linePaint, float left, float top, float scale, MeasurementStep step);

    RectF getBounds();

    boolean checkMeasurementLineCollision(float zoom, float scrollX, float scrollY, float x, float y, float density);

    /**
     * Ignores the context, extra paints, unit and flags and falls back to the six-argument draw.
     * Shapes that need those values override this overload.
     */
    default void draw(Context aContext, Canvas canvas, Paint linePaint, float left, float top, float scale, MeasurementStep aStep, Paint aGridPaint,
                      Paint aMeasurePaint, Paint aPaint, Paint aPaint1, Paint aPaint2, Paint aGreenPaint, MeasurementUnit aMeasurementUnit, boolean aIsTwoUnit, boolean aIsSingleUnit) {
        draw(canvas, linePaint, left, top, scale, aStep);
    }

    /**
     * ElementArc's version writes only name/value pairs, so the caller opens and closes the
     * enclosing JSON object.
     */
    void write(JsonWriter writer) throws IOException;
}
