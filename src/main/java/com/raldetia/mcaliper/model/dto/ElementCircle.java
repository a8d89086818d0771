/*
 * Holds a circle as a center and radius in drawing coordinates. It can be sent through a Parcel,
 * written as JSON fields, drawn onto a Canvas that is scaled and shifted for the current view, and
 * reported as a bounds box. The Parcel constructor and writeToParcel use one field order, so they
 * must change together.
 */
package com.raldetia.mcaliper.model.dto;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.util.JsonWriter;

import com.raldetia.mcaliper.util.Is;

import java.io.IOException;

public class ElementCircle implements DrawingElement {

    private float centerX, centerY, radius;
    private String id;


    /**
     * Reads the fields in the order writeToParcel writes them: id, centerX, centerY, radius.
     */
    protected ElementCircle(Parcel in) {
        this.id = in.readString();
        this.centerX = in.readFloat();
        this.centerY = in.readFloat();
        this.radius = in.readFloat();
    }

    public static final Creator<ElementCircle> CREATOR = new Creator<ElementCircle>() {
        public ElementCircle createFromParcel(Parcel source) {
            return new ElementCircle(source);
        }

        public ElementCircle[] newArray(int size) {
            return new ElementCircle[size];
        }
    };

    public ElementCircle(float centerX, float centerY, float radius, String id) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
        this.id = id;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ElementCircle{");
        sb.append("id=").append(id);
        sb.append(", centerX=").append(centerX);
        sb.append(", centerY=").append(centerY);
        sb.append(", radius=").append(radius);
        sb.append('}');
        return sb.toString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeFloat(this.centerX);
        dest.writeFloat(this.centerY);
        dest.writeFloat(this.radius);
    }


    /**
     * Maps each coordinate to the screen as value * zoomValue + offset and scales the radius by
     * zoom only. For example, centerX 10 and radius 3 at zoom 2 with offset 5 give x 25 and radius
     * 6. The caller's paint is left set to STROKE.
     */
    public void draw(Canvas c, Paint paint, float zoomValue, float actualOffsetX, float actualOffsetY,
                     MeasurementStep activeStep) {
        paint.setStyle(Paint.Style.STROKE);
        c.drawCircle(centerX * zoomValue + actualOffsetX,
                centerY * zoomValue + actualOffsetY,
                radius * zoomValue,
                paint);
    }

    public boolean checkMeasurementLineCollision(float measureLineStartX, float measureLineStartY, float
            measureLineEndX, float measureLineEndY, float zoomValue, float offsetY) {
        return false;
    }


    /**
     * Returns a square around the center in unscaled drawing coordinates: center (10, 20) with
     * radius 3 gives left 7, right 13, top 17, bottom 23.
     */
    public RectF getBounds() {
        RectF result = new RectF();
        result.left = centerX - radius;
        result.right = centerX + radius;
        result.top = centerY - radius;
        result.bottom = centerY + radius;

        return result;
    }

    /**
     * Writes only name/value pairs, so the caller must already have opened a JSON object and must
     * close it afterwards. The id is left out when Is.empty reports it empty.
     */
    public void write(JsonWriter jsonWriter) throws IOException {
        if (!Is.empty(id))
            jsonWriter.name("id").value(id);

        jsonWriter.name("type").value(ElementType.CIRCLE.getJsonKey());

        jsonWriter.name("center_x").value(this.centerX);
        jsonWriter.name("center_y").value(this.centerY);
        jsonWriter.name("radius").value(this.radius);
    }
}
