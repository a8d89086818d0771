/*
 * Represents a circular arc given by a centre, a radius and start and sweep angles in drawing
 * coordinates. It draws the arc scaled and offset onto a canvas, round-trips its fields through a
 * Parcel in a fixed order and writes them as JSON fields. Its bounds come from
 * ArcBoundsCalculator. It never reports a hit against a measurement line.
 */
package com.raldetia.mcaliper.model.dto;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonWriter;

import com.raldetia.mcaliper.util.Is;
import com.raldetia.mcaliper.util.geometry.ArcBoundsCalculator;

import java.io.IOException;

public class ElementArc implements DrawingElement {

    private String id;
    private float centerX;
    private float centerY;
    private float radius;
    private float startAngle;
    private float sweepAngle;

    public ElementArc(float aCenterX, float aCenterY, float aRadius, float aStartAngle, float aSweepAngle, String aId) {
        id = aId;
        centerX = aCenterX;
        centerY = aCenterY;
        radius = aRadius;
        startAngle = aStartAngle;
        sweepAngle = aSweepAngle;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them.
     */
    protected ElementArc(Parcel in) {
        id = in.readString();
        centerX = in.readFloat();
        centerY = in.readFloat();
        radius = in.readFloat();
        startAngle = in.readFloat();
        sweepAngle = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeFloat(centerX);
        dest.writeFloat(centerY);
        dest.writeFloat(radius);
        dest.writeFloat(startAngle);
        dest.writeFloat(sweepAngle);
    }

    public static final Creator<ElementArc> CREATOR = new Creator<ElementArc>() {
        @Override
        public ElementArc createFromParcel(Parcel in) {
            return new ElementArc(in);
        }

        @Override
        public ElementArc[] newArray(int size) {
            return new ElementArc[size];
        }
    };

    /**
     * Always false, so an arc is never picked as a measurement line.
     */
    @Override
    public boolean checkMeasurementLineCollision(float zoom, float scrollX, float scrollY, float x, float y, float density) {
        return false;
    }

    /**
     * Each corner of the circle's bounding square is mapped as coordinate * scale + offset. For
     * example, centre (10,10), radius 5, scale 2 and offsets 0 give the rectangle (10,10)-(30,30).
     * Canvas.drawArc takes its angles in degrees, measured clockwise from the positive x axis.
     */
    @Override
    public void draw(Canvas canvas, Paint linePaint, float scale, float left, float top, MeasurementStep aStep) {

        // Changes the shared paint, which stays in STROKE style for whatever draws with it next.
        linePaint.setStyle(Paint.Style.STROKE);
        // Passing false for useCenter draws only the curve, without lines to the centre.
        canvas.drawArc(new RectF( (centerX - radius) * scale + left, (centerY - radius) * scale + top, (centerX + radius) * scale + left, (centerY + radius) * scale + top),
                startAngle, sweepAngle,false, linePaint);
    }

    public float getStartAngle() {
        return startAngle;
    }

    public float getSweepAngle() {
        return sweepAngle;
    }

    public float getRadius() {
        return radius;
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    /**
     * Computes a new RectF on every call; toString calls it as well.
     */
    @Override
    public RectF getBounds() {
        return new ArcBoundsCalculator(this).calculate();
    }

    @Override
    public void write(JsonWriter aWriter) throws IOException {
        // A null or empty id is left out of the JSON.
        if(!Is.empty(id)) {
            aWriter.name("id").value(id);
        }
        aWriter.name("type").value(ElementType.ARC.getJsonKey());
        aWriter.name("center_x").value(centerX);
        aWriter.name("center_y").value(centerY);
        aWriter.name("radius").value(radius);
        aWriter.name("start_angle").value(startAngle);
        aWriter.name("sweep_angle").value(sweepAngle);
    }

    @Override
    public String toString() {
        return "ElementArc{" +
                "id='" + id + '\'' +
                ", centerX=" + centerX +
                ", centerY=" + centerY +
                ", radius=" + radius +
                ", startAngle=" + startAngle +
                ", sweepAngle=" + sweepAngle +
                ", calculatedBounds=" + getBounds() +
                '}';
    }
}
