/*
 * Holds a straight segment between two points in drawing coordinates. It can be sent through a
 * Parcel, written as JSON fields, drawn scaled onto a Canvas, and reported as a bounds box. The
 * Parcel order is id, x1, y1, x2, y2, while JSON uses its own beg_/end_ keys in a different order.
 */
package com.raldetia.mcaliper.model.dto;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.util.JsonWriter;

import com.raldetia.mcaliper.util.Is;

import java.io.IOException;

public class ElementLine implements DrawingElement {
    private static final String LOG_TAG = ElementLine.class.getSimpleName();

    private float x1, y1, x2, y2;
    private String id;

    /**
     * Must read in the same order writeToParcel writes, or the coordinates land in the wrong
     * fields.
     */
    protected ElementLine(Parcel in) {
        this.id = in.readString();
        this.x1 = in.readFloat();
        this.y1 = in.readFloat();
        this.x2 = in.readFloat();
        this.y2 = in.readFloat();
    }

    public static final Creator<ElementLine> CREATOR = new Creator<ElementLine>() {
        public ElementLine createFromParcel(Parcel source) {
            return new ElementLine(source);
        }

        public ElementLine[] newArray(int size) {
            return new ElementLine[size];
        }
    };

    public ElementLine(float startX, float startY, float endX, float endY, String id) {
        this.x1 = startX;
        this.y1 = startY;
        this.x2 = endX;
        this.y2 = endY;
        this.id = id;

    }

    public String toString() {
        final StringBuilder sb = new StringBuilder("ElementLine{");
        sb.append("id=").append(id);
        sb.append(", x1=").append(x1);
        sb.append(", y1=").append(y1);
        sb.append(", x2=").append(x2);
        sb.append(", y2=").append(y2);
        sb.append('}');
        return sb.toString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeFloat(this.x1);
        dest.writeFloat(this.y1);
        dest.writeFloat(this.x2);
        dest.writeFloat(this.y2);
    }


    /**
     * Each endpoint maps to the screen as coordinate * zoomValue + offset; for example, x1 4 at
     * zoom 3 with offset 10 lands at 22. The caller's paint is left set to FILL_AND_STROKE after
     * the call.
     */
    public void draw(Canvas c, Paint paint, float zoomValue, float actualOffsetX, float actualOffsetY,
                     MeasurementStep activeStep) {
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        c.drawLine(x1 * zoomValue + actualOffsetX,
                y1 * zoomValue + actualOffsetY,
                x2 * zoomValue + actualOffsetX,
                y2 * zoomValue + actualOffsetY,
                paint);
    }

    /**
     * Normalises the box so left <= right and top <= bottom whichever way the line runs: x1 8 and
     * x2 3 give left 3, right 8. A horizontal or vertical line yields zero height or width.
     */
    public RectF getBounds() {
        RectF result = new RectF();
        result.left = x1 < x2 ? x1 : x2;
        result.right = x1 > x2 ? x1 : x2;
        result.top = y1 < y2 ? y1 : y2;
        result.bottom = y1 > y2 ? y1 : y2;
        return result;
    }

    @Override
    public boolean checkMeasurementLineCollision(float measureLineStartX, float measureLineStartY, float
            measureLineEndX, float measureLineEndY, float zoomValue, float offsetY) {
        getBounds();


        return true;
    }

    /**
     * Writes bare name/value pairs into a JSON object the caller has opened, and skips the id when
     * it is empty. The keys are ordered beg_x, end_x, beg_y, end_y, not point by point.
     */
    public void write(JsonWriter jsonWriter) throws IOException {
        if (!Is.empty(id))
            jsonWriter.name("id").value(id);

        jsonWriter.name("type").value(ElementType.LINE.getJsonKey());
        jsonWriter.name("beg_x").value(this.x1);
        jsonWriter.name("end_x").value(this.x2);
        jsonWriter.name("beg_y").value(this.y1);
        jsonWriter.name("end_y").value(this.y2);
    }
}
