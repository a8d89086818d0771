/*
 * Defines a triangle shape for a drawing, held as three corner points in drawing coordinates plus
 * a fill flag and an optional id. It draws itself onto a Canvas by scaling and shifting the
 * corners, reports its unscaled bounding box, writes its fields as JSON properties, and travels as
 * a Parcel in the order A, B, C, fill.
 */
package com.raldetia.mcaliper.model.dto;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.util.JsonWriter;

import com.raldetia.mcaliper.util.Is;

import java.io.IOException;

public class Triangle implements DrawingElement {
    private PointF pointA, pointB, pointC;
    /**
     * One Path is reused for every draw call and reset at the end of each, so shapes from earlier
     * calls do not pile up.
     */
    private Path path = new Path();
    private boolean isFilled;
    private String id;

    public Triangle(PointF pointA, PointF pointB, PointF pointC, String id, boolean isFilled) {
        this.pointA = pointA;
        this.pointB = pointB;
        this.pointC = pointC;
        this.id = id;
        this.isFilled = isFilled;
    }

    /**
     * Must read in the same order writeToParcel writes: three points, then the fill flag as 1 or
     * 0.
     */
    protected Triangle(Parcel in) {
        pointA = in.readParcelable(PointF.class.getClassLoader());
        pointB = in.readParcelable(PointF.class.getClassLoader());
        pointC = in.readParcelable(PointF.class.getClassLoader());
        isFilled = in.readInt() == 1;
    }

    public static final Creator<Triangle> CREATOR = new Creator<Triangle>() {
        @Override
        public Triangle createFromParcel(Parcel in) {
            return new Triangle(in);
        }

        @Override
        public Triangle[] newArray(int size) {
            return new Triangle[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(pointA, flags);
        dest.writeParcelable(pointB, flags);
        dest.writeParcelable(pointC, flags);
        dest.writeInt(isFilled ? 1 : 0);
    }

    @Override
    public void draw(Canvas canvas, Paint paint, float scale, float offsetX, float offsetY, MeasurementStep currentStep) {
        // The paint is shared with other elements, so its style is saved here and restored after
        // drawing.
        Paint.Style common = paint.getStyle();
        if (isFilled) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            paint.setStyle(Paint.Style.STROKE);
        }
        // EVEN_ODD decides which parts of the path count as inside when it is filled.
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(pointA.x * scale + offsetX, pointA.y * scale + offsetY);
        path.lineTo(pointB.x * scale + offsetX, pointB.y * scale + offsetY);
        path.lineTo(pointC.x * scale + offsetX, pointC.y * scale + offsetY);
        path.close();
        canvas.drawPath(path, paint);
        // Clearing the path after drawing keeps the next call from adding its corners to this
        // triangle's outline.
        path.reset();
        paint.setStyle(common);
    }

    @Override
    public RectF getBounds() {
        RectF rect = new RectF();
        rect.left = Math.min(Math.min(pointA.x, pointB.x), pointC.x);
        rect.right = Math.max(Math.max(pointA.x, pointB.x), pointC.x);
        rect.top = Math.min(Math.min(pointA.y, pointB.y), pointC.y);
        rect.bottom = Math.max(Math.max(pointA.y, pointB.y), pointC.y);
        return rect;
    }

    @Override
    public void write(JsonWriter writer) throws IOException {
        // The id property is left out when Is.empty reports the id as empty.
        if (!Is.empty(id)) {
            writer.name("id").value(id);
        }

        writer.name("type").value(ElementType.TRIANGLE.getJsonKey());
        writer.name("fill").value(isFilled);
        writer.name("x1").value(pointA.x);
        writer.name("x2").value(pointB.x);
        writer.name("x3").value(pointC.x);
        writer.name("y1").value(pointA.y);
        writer.name("y2").value(pointB.y);
        writer.name("y3").value(pointC.y);
    }

    @Override
    public boolean checkMeasurementLineCollision(float x, float y, float ax, float ay, float xOffset, float yOffset) {
        // A triangle always counts as colliding with the measurement line.
        return true;
    }
}
