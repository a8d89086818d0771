/*
 * Draws a stamp icon for a rectangle given by left, top, width, height and a rotation in degrees.
 * When a measurement step is active, it also writes the step number inside the icon and, beside
 * it, either the nominal value with tolerances or the actual measured value. The short draw
 * overload calls the full one with the application context and null paints and unit, so it only
 * draws the icon and the step number. Rotation pivots on the (left, top) corner in both draw and
 * getBounds, so the drawn stamp and its reported bounds agree.
 */
package com.raldetia.mcaliper.model.dto;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.util.JsonWriter;

import androidx.core.content.ContextCompat;

import com.raldetia.caliperdriver.MeasurementUnit;
import com.raldetia.mcaliper.MCaliperApplication;
import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.util.Is;

import java.io.IOException;

public class ElementStamp implements DrawingElement {
    private static final String LOG_TAG = ElementStamp.class.getSimpleName();

    private float width, height, left, top, deg;
    private String id;

    public ElementStamp(float left, float top, float width, float height, float angle, String id) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.deg = angle;
        this.id = id;
    }

    protected ElementStamp(Parcel in) {
        this.id = in.readString();
        this.left = in.readFloat();
        this.top = in.readFloat();
        this.width = in.readFloat();
        this.height = in.readFloat();
        this.deg = in.readFloat();
    }

    public static final Creator<ElementStamp> CREATOR = new Creator<ElementStamp>() {
        public ElementStamp createFromParcel(Parcel source) {
            return new ElementStamp(source);
        }

        public ElementStamp[] newArray(int size) {
            return new ElementStamp[size];
        }
    };

    public void draw(Canvas c, Paint paint, float zoomValue, float actualOffsetX, float actualOffsetY,
                     MeasurementStep activeStep) {
        this.draw(MCaliperApplication.getContext(),
                c,
                paint,
                zoomValue,
                actualOffsetX,
                actualOffsetY,
                activeStep,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                false,
                false);
    }

    @Override
    public void draw(Context ctx, Canvas c, Paint paint, float zoomValue, float actualOffsetX,
                     float actualOffsetY, MeasurementStep activeStep, Paint titlePaint,
                     Paint tolerancePaint, Paint defaultTolerancePaint, Paint actualMeasureInRangePaint,
                     Paint actualMeasureInOutOfRangePaint, Paint actualMeasureOnTheEdgePaint,
                     MeasurementUnit unit,
                     boolean showStepValues,
                     boolean showStepNumber) {
        Drawable d = ContextCompat.getDrawable(ctx, R.drawable.ic_stamp);
        int stampTop, stampBottom, stampLeft, stampRight;
        // Builds the box in screen pixels: bottom = (top + height) * zoom + offsetY and top =
        // bottom - height * zoom. With top 0, height 10, zoom 2 and offset 5, that gives bottom 25
        // and top 5.
        stampBottom = (int) ((top + height) * zoomValue + actualOffsetY);
        stampTop = (int) (stampBottom - height * zoomValue);
        // horizontal center of the stamp, then extended by half the width to each side
        stampRight = (int) ((left + width / 2) * zoomValue + actualOffsetX);
        stampLeft = stampRight;
        // The compound assignment truncates the float result back to int. For example, left 10,
        // width 20, zoom 2 and offsetX 5 give a center of 45 and a half width of 20, so left is 25
        // and right is 65.
        stampRight += width * zoomValue / 2;
        stampLeft -= width * zoomValue / 2;
        d.setBounds(stampLeft, stampTop, stampRight, stampBottom);

        // The canvas is saved before rotating and restored by count at the end, so the rotation
        // stays local to this stamp while the icon, number and value text are all drawn rotated.
        int save = c.save();
        // The pivot is the top-left corner mapped to the screen, matching the pivot that getBounds
        // uses in model coordinates.
        c.rotate(deg, left * zoomValue + actualOffsetX, top * zoomValue + actualOffsetY);

        d.draw(c);

        if (activeStep != null) {
            float originalTextSize = paint.getTextSize();
            // The step number is sized at half the scaled stamp height. The text size and stroke
            // width are put back at the end of this block, so the caller's paint keeps its
            // settings.
            paint.setTextSize((height * zoomValue) / 2);
            String stepNumberText = String.valueOf(activeStep.getStepNum());
            Rect b = new Rect();
            paint.getTextBounds(stepNumberText, 0, stepNumberText.length(), b);

            // Centres the number horizontally and puts its baseline three quarters of the way down
            // the leftover vertical space. A scaled height of 40 with a text height of 20 gives a
            // y offset of 15. Both offsets clamp at 0 when the text is wider or taller than the
            // stamp.
            float xOffsetForStepNumber = (width * zoomValue - b.width()) / 2;
            float yOffsetForStepNumber = 3 * (height * zoomValue - b.height()) / 4;
            if (xOffsetForStepNumber < 0)
                xOffsetForStepNumber = 0;
            if (yOffsetForStepNumber < 0)
                yOffsetForStepNumber = 0;

            float originalPaintWidth = paint.getStrokeWidth();
            paint.setStrokeWidth(0);
            c.drawText(stepNumberText, stampLeft + xOffsetForStepNumber,
                    stampTop + yOffsetForStepNumber,
                    paint);

            // Value text is drawn only when all three actual-measure paints and a unit are given.
            // It starts 2 px to the right of the stamp with its baseline on the stamp bottom. When
            // showStepValues is set, nominal and tolerances are drawn instead of the actual value,
            // and they also need the title and tolerance paints.
            if (actualMeasureInRangePaint != null
                    && actualMeasureInOutOfRangePaint != null
                    && actualMeasureOnTheEdgePaint != null
                    && unit != null) {
                float titleOffset = (float) stampRight + 2f;
                if (showStepValues) {
                    if (tolerancePaint != null && titlePaint != null) {
                        drawNominalAndTolerances(activeStep, c, titleOffset, stampBottom, titlePaint,
                                tolerancePaint, unit, showStepNumber);
                    }
                } else {
                    drawActualText(
                            activeStep,
                            ctx,
                            c,
                            titleOffset,
                            stampBottom,
                            actualMeasureInRangePaint,
                            actualMeasureInOutOfRangePaint,
                            actualMeasureOnTheEdgePaint, unit);
                }
            }


            paint.setStrokeWidth(originalPaintWidth);
            paint.setTextSize(originalTextSize);
        }

        c.restoreToCount(save);
    }

    /**
     * Draws nothing when the step has no actual value. Otherwise the paint is picked by the step's
     * range check: in range, out of range, or on the tolerance zone edge.
     */
    private void drawActualText(MeasurementStep activeStep, Context ctx, Canvas c,
                                float titleOffset, float stampBottom,
                                Paint actualMeasureInRangePaint, Paint actualMeasureInOutOfRangePaint,
                                Paint actualMeasureOnTheEdgePaint, MeasurementUnit unit) {
        if (activeStep.hasActual()) {
            String actualText = activeStep.getActualMeasureText(ctx, unit);
            Paint paintToUse = null;
            switch (activeStep.isActualMeasureInRange(unit)) {
                case IN_RANGE:
                    paintToUse = actualMeasureInRangePaint;
                    break;
                case OUT_OF_RANGE:
                    paintToUse = actualMeasureInOutOfRangePaint;
                    break;
                case ON_TOLERANCE_ZONE_EDGE:
                    paintToUse = actualMeasureOnTheEdgePaint;
                    break;
            }
            c.drawText(actualText, titleOffset, stampBottom, paintToUse);
        }
    }

    private void drawNominalAndTolerances(MeasurementStep activeStep, Canvas c, float
            titleOffset, float stampBottom, Paint titlePaint, Paint tolerancePaint, MeasurementUnit
                                                  unit, boolean useStepNumber) {
        // Forces the alignment to LEFT so the text grows rightwards from titleOffset, and restores
        // it before returning.
        Paint.Align originalAlignment = titlePaint.getTextAlign();
        titlePaint.setTextAlign(Paint.Align.LEFT);

        String nominalText = activeStep.getNominalText(unit);
        if (useStepNumber) {
            c.drawText(activeStep.getStepNumText() + " " + nominalText,
                    titleOffset,
                    stampBottom,
                    titlePaint);
        } else {
            c.drawText(nominalText, titleOffset, stampBottom, titlePaint);
        }

        // Tolerances start 4 px after the end of the title. The width is measured on the same text
        // that was drawn, with or without the step number prefix.
        float toleranceTitleOffset = titleOffset
                + (useStepNumber ?
                titlePaint.measureText(activeStep.getStepNumText() + " " + activeStep.getNominalText(unit))
                :
                titlePaint.measureText(activeStep.getNominalText(unit)))
                + 4f;

        if (activeStep.areDifferentTolerancesVisible()) {
            String lowTolerance = activeStep.getLowToleranceTextWithSpaces(unit);

            Rect lowToleranceBounds = new Rect();
            tolerancePaint.getTextBounds(lowTolerance, 0, lowTolerance.length(), lowToleranceBounds);
            Rect nominalBounds = new Rect();
            titlePaint.getTextBounds(nominalText, 0, nominalText.length(), nominalBounds);
            // Stacks the two tolerances to the right of the title. The low baseline sits below
            // stampBottom by lowHeight - nominalHeight / 2 + 2, and the up baseline sits lowHeight
            // + 4 above that. With stampBottom 100, a low height of 10 and a nominal height of 12,
            // low lands at 106 and up at 92.
            float toleranceBottom = stampBottom
                    + (
                    lowToleranceBounds.height()
                            - nominalBounds.height() / 2f + 2f);
            c.drawText(lowTolerance, toleranceTitleOffset, toleranceBottom, tolerancePaint);
            float toleranceTop = toleranceBottom - lowToleranceBounds.height() - 4f;
            c.drawText(activeStep.getUpToleranceTextWithSpaces(unit), toleranceTitleOffset,
                    toleranceTop,
                    tolerancePaint);
        } else if (activeStep.areSameTolerancesVisible()) {
            String sameTolerances = activeStep.getSameTolerancesTextWithSpaces(unit);
            c.drawText(sameTolerances, toleranceTitleOffset, stampBottom, titlePaint);
        }

        titlePaint.setTextAlign(originalAlignment);
    }

    /**
     * Returns the axis-aligned box around the rectangle rotated about (left, top), in unscaled
     * coordinates. For example, left 0, top 0, width 10, height 4 at 90 degrees maps the corners
     * to x -4..0 and y 0..10, giving left -4, right 0, top 0, bottom 10.
     */
    public RectF getBounds() {
        RectF r = new RectF(left, top, left + width, top + height);
        Matrix m = new Matrix();

        m.setRotate(deg, left, top);

        m.mapRect(r);

        return r;
    }

    /**
     * Writes bare name/value pairs into an object the caller has opened, and omits the id when it
     * is empty.
     */
    @Override
    public void write(JsonWriter jsonWriter) throws IOException {
        if (!Is.empty(id))
            jsonWriter.name("id").value(id);

        jsonWriter.name("type").value(ElementType.STAMP.getJsonKey());
        jsonWriter.name("left").value(this.left);
        jsonWriter.name("top").value(this.top);
        jsonWriter.name("width").value(this.width);
        jsonWriter.name("height").value(this.height);
        jsonWriter.name("deg").value(this.deg);

    }


    public String toString() {
        final StringBuilder sb = new StringBuilder("ElementLine{");
        sb.append("id=").append(id);
        sb.append(", left=").append(left);
        sb.append(", top=").append(top);
        sb.append(", width=").append(width);
        sb.append(", height=").append(height);
        sb.append(", deg=").append(deg);
        sb.append('}');
        return sb.toString();
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the Parcel constructor: id, left, top, width, height, deg.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeFloat(this.left);
        dest.writeFloat(this.top);
        dest.writeFloat(this.width);
        dest.writeFloat(this.height);
        dest.writeFloat(this.deg);
    }

    @Override
    public boolean checkMeasurementLineCollision(float measureLineStartX, float measureLineStartY, float
            measureLineEndX, float measureLineEndY, float zoomValue, float offsetY) {
        return false;
    }
}
