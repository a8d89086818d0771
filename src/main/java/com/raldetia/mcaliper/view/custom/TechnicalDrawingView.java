/*
 * Renders a technical drawing inside a pannable, pinch-zoomable view: an optional raster or SVG
 * background, the drawing's own elements, and measurement steps with their lines and text.
 * setDrawing loads the background from the image cache, and setMeasurementSteps supplies the
 * steps; both end in setCanvasForDrawing. That method computes a fit scale (autoScaleToFitDrawing)
 * and an initial DrawingPosition holding a manual scale and offsets. Touch events drive a scale
 * detector and a gesture detector that change currentPosition, and onDraw applies that position
 * before drawing everything at the fit scale. animate picks an active step, zooms to it and keeps
 * it blinking through delayed invalidations tagged with a generation id. setDrawing must run
 * before the other setters, because the fit code reads drawing unguarded.
 */
package com.raldetia.mcaliper.view.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;

import com.caverock.androidsvg.SVG;
import com.raldetia.caliperdriver.MeasurementUnit;
import com.raldetia.mcaliper.MCaliperApplication;
import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.manager.DrawingBackgroundImagesManager;
import com.raldetia.mcaliper.model.dto.Drawing;
import com.raldetia.mcaliper.model.dto.DrawingElement;
import com.raldetia.mcaliper.model.dto.MeasurementStep;
import com.raldetia.mcaliper.model.dto.MeasurementUnits;
import com.raldetia.mcaliper.model.dto.Tool;
import com.raldetia.mcaliper.storage.CachedImagesInfoStorage;
import com.raldetia.mcaliper.storage.ImageStorage;
import com.raldetia.mcaliper.storage.StorageFactoryImpl;
import com.raldetia.mcaliper.util.Gui;
import com.raldetia.mcaliper.util.Is;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class TechnicalDrawingView extends View {

    private static final String LOG_TAG = TechnicalDrawingView.class.getSimpleName();

    private Context context;

    /**
     * The background bitmap resized by autoScaleToFitDrawing in prepareScaledBitmap. onDraw
     * prefers it over the SVG, and setDrawing clears it before each reload.
     */
    private Bitmap scaledBitmap;
    /**
     * Paints the drawing's own elements and blits the scaled bitmap.
     */
    private Paint drawingPaint;
    /**
     * Its color is rewritten every frame: the default measuring-line color for listed steps, then
     * blink or default for the active step.
     */
    private Paint measurementLinesPaint;
    private Paint nominalTextPaint;
    private Paint smallTolerancesTextPaint;
    private Paint bigTolerancesTextPaint;
    private Paint dimensionInRangePaint;
    private Paint dimensionOutOfRangePaint;
    private Paint dimensionExactTolerancePaint;

    /**
     * Colors resolved from theme attributes in init. defaultDrawingColor seeds the drawing and
     * line paints; defaultMeasuringLineColor seeds the text paints and the per-frame line color.
     */
    private int defaultDrawingColor, defaultMeasuringLineColor;
    private int blinkColor;
    /**
     * currentBlinks and startTime drive the blink schedule in onDraw. onResume and animate both
     * reset them.
     */
    private int currentBlinks;
    private long startTime;

    private SVG backgroundSVG = null;
    /**
     * The unscaled background from storage. It is kept so prepareScaledBitmap can rescale it after
     * every refit. Only one of backgroundBmp and backgroundSVG is loaded, depending on the
     * drawing's file type.
     */
    private Bitmap backgroundBmp = null;
    private Drawing drawing;

    /**
     * Multiplier from drawing units to view pixels at manual scale 1. It stays -1 until
     * setCanvasForDrawing first runs. setCanvasForCurrentStep divides by it, so a fit must have
     * happened before animate.
     */
    private float autoScaleToFitDrawing = -1;
    /**
     * Raw list; each element is cast to MeasurementStep where it is used.
     */
    private ArrayList measurementSteps;
    private MeasurementUnits measurementUnits;

    /**
     * initialPosition is the result of the last fit, and currentPosition is a separate copy that
     * gestures change, so comparing the two tells whether the user has moved since.
     * lastPositionBeforeReset is the manual position saved by a double-tap fit; null means there
     * is nothing to return to.
     */
    private DrawingPosition initialPosition;
    private DrawingPosition currentPosition;
    private DrawingPosition lastPositionBeforeReset;

    /**
     * The active step, drawn blinking on top. Besides its own drawing, it narrows fit bounds and
     * selects the tool whose units getMeasureUnit uses for every step.
     */
    private MeasurementStep currentStep;
    private boolean showSteps;
    private boolean showStepNum;

    /**
     * Touch tolerance of 20 dp converted to pixels in init, passed to each step's hit test.
     */
    private float collisionDistance;

    /**
     * The default of -1 makes onDraw mirror the y axis. setDrawing replaces it with the drawing's
     * YScale when one is present. horizontalFlipFactor is never changed here. Both factors also
     * correct the pan direction in onScroll.
     */
    private float verticalFlipFactor = -1;
    private float horizontalFlipFactor = 1;

    // max scale up (for auto); max scale down (for manual) stays constant
    private float maxManualScaleFactor;
    /**
     * Caps the manual scale chosen by setCanvasForCurrentStep. maxManualScaleFactor caps pinch
     * zoom, whose fixed lower limit of 0.8 lives in onScale.
     */
    private float maxAutoScaleFactor;

    /**
     * Generation counter bumped on gesture changes, refits and animate. A posted
     * InvalidateRunnable only invalidates if its captured id still equals this value, so callbacks
     * queued before a change do nothing.
     */
    private int incrementalInvalidationId;

    /**
     * The callback re-posted from onDraw on each frame while a step is active.
     */
    private InvalidateRunnable invalidateRunnable;

    /**
     * Captures the generation id at creation. Example: a runnable created with id 5 is posted,
     * then a pinch bumps the counter to 6 and schedules its own redraw. When the delayed run
     * fires, 5 differs from 6, so it returns without invalidating.
     */
    private class InvalidateRunnable implements Runnable {

        private int elementId;

        private InvalidateRunnable(int elementId) {
            this.elementId = elementId;
        }

        @Override
        public void run() {
            // Reads the outer counter when the runnable runs, not when it was posted.
            if (elementId == incrementalInvalidationId) {
                invalidate();
            }
        }
    }


    /**
     * Step element collision
     *
     * @param x x-coord
     * @param y y-coord
     */
    private void checkMeasurementLineCollision(float x, float y) {
        // measurementSteps stays null until setMeasurementSteps is called; no hit test runs before
        // that.
        if (measurementSteps != null) {
            for (Object measurementStepObj : measurementSteps) {
                MeasurementStep measurementStep = (MeasurementStep) measurementStepObj;
                // The touch point goes in as raw view coordinates, along with the fit scale and
                // current offsets. The loop stops at the first step that reports a hit, so at most
                // one step reacts to a press. The boolean is not used beyond ending the loop.
                boolean isColliding = measurementStep.checkMeasurementLineCollision(
                        x, y, collisionDistance,
                        autoScaleToFitDrawing,
                        currentPosition.getOffsetX(),
                        currentPosition.getOffsetY()
                );
                if (isColliding) {
                    break;
                }
            }
        }
    }

    private GestureDetectorCompat gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private final ScaleGestureDetector.OnScaleGestureListener scaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return super.onScaleBegin(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The detector reports a per-event ratio, which multiplies the current manual scale.
            // Example: 1.5 × 1.1 = 1.65 is accepted if it is no more than maxManualScaleFactor. A
            // result below 0.8 or above the cap is dropped, not clamped, so the scale stays at its
            // last accepted value.
            float nextScaleFactor = currentPosition.getManualScaleFactor() * detector.getScaleFactor();
            if (nextScaleFactor != currentPosition.getManualScaleFactor() &&
                    nextScaleFactor >= 0.8f &&
                    nextScaleFactor <= maxManualScaleFactor) {
                currentPosition.setManualScaleFactor(nextScaleFactor);
                // Bumping the generation turns pending blink callbacks stale.
                // postInvalidateOnAnimation then redraws on the next frame.
                incrementalInvalidationId++;
                postInvalidateOnAnimation();
            }
            // Returning true makes the detector measure the next ratio from this event.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
        }
    };


    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Scroll distances are screen pixels. Dividing by the manual scale converts them to
            // offset units, since onDraw scales around the center. The flip factor keeps content
            // moving with the finger. Example: dragging down 20 px (distanceY -20) at scale 2 with
            // vertical factor -1 changes offsetY by -10, which the flipped canvas shows as a
            // downward move.
            currentPosition.setOffsetX(currentPosition.getOffsetX() - (distanceX / currentPosition.getManualScaleFactor() * horizontalFlipFactor));
            currentPosition.setOffsetY(currentPosition.getOffsetY() - (distanceY / currentPosition.getManualScaleFactor() * verticalFlipFactor));
            incrementalInvalidationId++;
            postInvalidateOnAnimation();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // A double tap toggles the view. If the position has moved from the fit (as judged by
            // DrawingPosition.equals), it saves the position and refits. If it is already at the
            // fit and a saved position exists, it restores that position. Otherwise nothing
            // happens.
            if (!currentPosition.equals(initialPosition)) {
                Log.d(LOG_TAG, "zoomToFit");
                zoomToFit();
            } else if (lastPositionBeforeReset != null) {
                Log.d(LOG_TAG, "returnToLastManualZoom");
                returnToLastManualZoom();
            }
            return true;
        }

        @Override
        public void onShowPress(MotionEvent event) {
            super.onShowPress(event);
            // Press-and-hold runs the step hit test at the pressed point.
            checkMeasurementLineCollision(event.getX(), event.getY());
            Log.w(LOG_TAG, "GESTURE onShowPress - show bounds");
        }

        @Override
        public void onLongPress(MotionEvent event) {
            super.onLongPress(event);
            Log.w(LOG_TAG, "GESTURE onLongPress - open remeasure");
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            Log.w(LOG_TAG, "GESTURE onSingleTapConfirmed - open remeasure");
            return super.onSingleTapConfirmed(event);
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Both detectors see every event. The gesture detector is called in its own statement, so
        // it is never skipped when the scale detector returns true. super only gets the event when
        // neither detector consumed it.
        boolean retVal = scaleDetector.onTouchEvent(event);

        if (gestureDetector.onTouchEvent(event)) {
            retVal = true;
        }

        return retVal || super.onTouchEvent(event);
    }


    public TechnicalDrawingView(Context context,
                                AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    /**
     * Builds all paints and detectors once, from the theme and dimension resources.
     */
    private void init(Context context) {

        this.context = context;

        collisionDistance = Gui.pxFromDp(context, 20);

        // colors
        Resources.Theme theme = getContext().getTheme();
        // One TypedValue is reused for three lookups. Each data field is read right after its
        // resolveAttribute call, before the next lookup overwrites it.
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(R.attr.paint_drawing_default, typedValue, true);
        defaultDrawingColor = typedValue.data;

        theme.resolveAttribute(R.attr.paint_measuring_line_default, typedValue, true);
        defaultMeasuringLineColor = typedValue.data;

        theme.resolveAttribute(R.attr.paint_blink, typedValue, true);
        blinkColor = typedValue.data;

        // dimension values in range
        dimensionInRangePaint = new Paint();
        dimensionInRangePaint.setColor(ContextCompat.getColor(getContext(), R.color.paint_dimension_in_range));
        dimensionInRangePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        dimensionInRangePaint.setTextSize(getResources().getDimension(R.dimen.basic_drawing_text_size));
        dimensionInRangePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        dimensionInRangePaint.setTextAlign(Paint.Align.LEFT);

        // dimension values out of range
        dimensionOutOfRangePaint = new Paint();
        dimensionOutOfRangePaint.setColor(ContextCompat.getColor(getContext(), R.color.paint_dimension_out_of_range));
        dimensionOutOfRangePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        dimensionOutOfRangePaint.setTextSize(getResources().getDimension(R.dimen.basic_drawing_text_size));
        dimensionOutOfRangePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        dimensionOutOfRangePaint.setTextAlign(Paint.Align.LEFT);

        // dimension values within range exactly
        dimensionExactTolerancePaint = new Paint();
        dimensionExactTolerancePaint.setColor(ContextCompat.getColor(getContext(), R.color.paint_dimension_exact_tolerance));
        dimensionExactTolerancePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        dimensionExactTolerancePaint.setTextSize(getResources().getDimension(R.dimen.basic_drawing_text_size));
        dimensionExactTolerancePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        dimensionExactTolerancePaint.setTextAlign(Paint.Align.LEFT);

        // svg / lines paint
        drawingPaint = new Paint();
        drawingPaint.setStrokeWidth(getResources().getDimension(R.dimen.drawing_stroke_width));
        drawingPaint.setColor(defaultDrawingColor);
        drawingPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        drawingPaint.setTextSize(getResources().getDimension(R.dimen.stamp_text_size));
        drawingPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        drawingPaint.setTextAlign(Paint.Align.LEFT);


        // Starts with the drawing color, but onDraw overwrites this color on every frame.
        measurementLinesPaint = new Paint();
        measurementLinesPaint.setStrokeWidth(
                getResources().getDimension(R.dimen.measuring_line_stroke_width)
        );
        measurementLinesPaint.setColor(defaultDrawingColor);
        measurementLinesPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        measurementLinesPaint.setTextSize(getResources().getDimension(R.dimen.stamp_text_size));
        measurementLinesPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        measurementLinesPaint.setTextAlign(Paint.Align.LEFT);

        // Nominal text is centered on its anchor. Tolerance text is left-aligned; the small
        // variant uses the additional, smaller text size.
        nominalTextPaint = new Paint();
        nominalTextPaint.setColor(defaultMeasuringLineColor);
        nominalTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        nominalTextPaint.setTextSize(getResources().getDimension(R.dimen.basic_drawing_text_size));
        nominalTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        nominalTextPaint.setTextAlign(Paint.Align.CENTER);

        smallTolerancesTextPaint = new Paint();
        smallTolerancesTextPaint.setColor(defaultMeasuringLineColor);
        smallTolerancesTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        smallTolerancesTextPaint.setTextSize(getResources().getDimension(R.dimen.additional_drawing_text_size));
        smallTolerancesTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        smallTolerancesTextPaint.setTextAlign(Paint.Align.LEFT);

        bigTolerancesTextPaint = new Paint();
        bigTolerancesTextPaint.setColor(defaultMeasuringLineColor);
        bigTolerancesTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        bigTolerancesTextPaint.setTextSize(getResources().getDimension(R.dimen.basic_drawing_text_size));
        bigTolerancesTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        bigTolerancesTextPaint.setTextAlign(Paint.Align.LEFT);

        // Created with id 0 so the field is non-null before the first onDraw compares against its
        // id.
        invalidateRunnable = new InvalidateRunnable(incrementalInvalidationId);

        // setting up touch gesture detectors
        scaleDetector = new ScaleGestureDetector(getContext(), scaleGestureListener);
        gestureDetector = new GestureDetectorCompat(getContext(), gestureListener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no drawing, nothing is painted and a non-fatal exception is reported to Crashlytics
        // on every frame.
        if (drawing != null) {
            // Applies the manual scale around the canvas center, with y multiplied by the flip
            // factor; everything drawn after this point uses the fit scale and offsets. Example:
            // manual scale 2 and flip -1 on a 1000×800 canvas map (600, 500) to (500 + 2·100, 400
            // − 2·100) = (700, 200).
            canvas.scale(
                    currentPosition.getManualScaleFactor(),
                    currentPosition.getManualScaleFactor() * verticalFlipFactor,
                    canvas.getWidth() / 2,
                    canvas.getHeight() / 2
            );

            // SVG or Bitmap
            if (scaledBitmap != null) {
                // Bitmap
                canvas.drawBitmap(
                        scaledBitmap,
                        currentPosition.getOffsetX(),
                        currentPosition.getOffsetY(),
                        drawingPaint
                );
            } else if (backgroundSVG != null) {
                // SVG
                float svgTargetWidth;
                // An explicit width and height on the drawing override the SVG viewBox extents.
                // setCanvasForDrawing uses the same rule, so fit bounds and render size agree.
                if (drawing.getSvgBackgroundWidth() != null) {
                    svgTargetWidth = drawing.getSvgBackgroundWidth().floatValue();
                } else {
                    RectF viewBox = backgroundSVG.getDocumentViewBox();
                    svgTargetWidth = viewBox.right - viewBox.left;
                }

                float svgTargetHeight;
                if (drawing.getSvgBackgroundHeight() != null) {
                    svgTargetHeight = drawing.getSvgBackgroundHeight().floatValue();
                } else {
                    RectF viewBox = backgroundSVG.getDocumentViewBox();
                    svgTargetHeight = viewBox.bottom - viewBox.top;
                }

                // The target rect starts at the current offsets, and its size is the SVG size
                // times the fit scale. renderToCanvas lays the document out inside that rect.
                RectF renderTo = new RectF(
                        currentPosition.getOffsetX(),
                        currentPosition.getOffsetY(),
                        currentPosition.getOffsetX() + svgTargetWidth * autoScaleToFitDrawing,
                        currentPosition.getOffsetY() + svgTargetHeight * autoScaleToFitDrawing
                );

                backgroundSVG.renderToCanvas(canvas, renderTo);
            }

            // Original elements which belong to SVG or Bitmap
            for (DrawingElement element : drawing.getElements()) {
                element.draw(
                        canvas,
                        drawingPaint,
                        autoScaleToFitDrawing,
                        currentPosition.getOffsetX(),
                        currentPosition.getOffsetY(),
                        null
                );
            }

            // Reset every frame, because the active-step branch leaves the paint in the blink or
            // default color.
            measurementLinesPaint.setColor(defaultMeasuringLineColor);

            // Draw measurement steps
            if (showSteps) {
                // Showing steps assumes setMeasurementSteps has already supplied a list.
                for (Object measurementStepObj : measurementSteps) {
                    MeasurementStep measurementStep = (MeasurementStep) measurementStepObj;

                    // Units come from getMeasureUnit. The boolean passed is false here and true
                    // for the active step below.
                    for (DrawingElement element : measurementStep.getElements()) {
                        element.draw(context,
                                canvas,
                                measurementLinesPaint,
                                autoScaleToFitDrawing,
                                currentPosition.getOffsetX(),
                                currentPosition.getOffsetY(),
                                measurementStep,
                                nominalTextPaint,
                                smallTolerancesTextPaint,
                                bigTolerancesTextPaint,
                                dimensionInRangePaint,
                                dimensionOutOfRangePaint,
                                dimensionExactTolerancePaint,
                                getMeasureUnit(measurementStep.getMeasurementUnitType()),
                                false,
                                showStepNum);
                    }

                    if (measurementStep.hasText()) {
                        measurementStep.drawText(context,
                                canvas,
                                horizontalFlipFactor,
                                verticalFlipFactor,
                                autoScaleToFitDrawing,
                                currentPosition.getOffsetX(),
                                currentPosition.getOffsetY(),
                                getResources().getDimension(R.dimen.measurement_text_margin),
                                nominalTextPaint,
                                smallTolerancesTextPaint,
                                bigTolerancesTextPaint,
                                dimensionInRangePaint,
                                dimensionOutOfRangePaint,
                                dimensionExactTolerancePaint,
                                getMeasureUnit(measurementStep.getMeasurementUnitType()),
                                showStepNum);
                    }
                }
            }

            // Active measurement step
            if (currentStep != null) {
                // Blink period in milliseconds, used both for the threshold and as the repost
                // delay.
                long blinkTime = 416;
                int switchColor;

                // blink color once the elapsed time passes the next blink interval
                if (System.currentTimeMillis() - startTime >= currentBlinks * blinkTime + (currentBlinks + 1) * blinkTime) {
                    currentBlinks++;
                    switchColor = blinkColor;
                } else {
                    switchColor = defaultMeasuringLineColor;
                }

                measurementLinesPaint.setColor(switchColor);

                for (DrawingElement element : currentStep.getElements()) {
                    element.draw(context,
                            canvas,
                            measurementLinesPaint,
                            autoScaleToFitDrawing,
                            currentPosition.getOffsetX(),
                            currentPosition.getOffsetY(),
                            currentStep,
                            nominalTextPaint,
                            smallTolerancesTextPaint,
                            bigTolerancesTextPaint,
                            dimensionInRangePaint,
                            dimensionOutOfRangePaint,
                            dimensionExactTolerancePaint,
                            getMeasureUnit(currentStep.getMeasurementUnitType()),
                            true,
                            showStepNum);
                }

                // A new runnable is made only when the generation has moved on. Otherwise the
                // stale id would stop the loop after a pinch or refit. With an unchanged id, the
                // same runnable is simply posted again.
                if (incrementalInvalidationId != invalidateRunnable.elementId) {
                    invalidateRunnable = new InvalidateRunnable(incrementalInvalidationId);
                }
                // Posting from onDraw keeps the blink loop alive for as long as currentStep is
                // set.
                postDelayed(invalidateRunnable, blinkTime);

                if (currentStep.hasText()) {
                    currentStep.drawText(context,
                            canvas,
                            horizontalFlipFactor,
                            verticalFlipFactor,
                            autoScaleToFitDrawing,
                            currentPosition.getOffsetX(),
                            currentPosition.getOffsetY(),
                            getResources().getDimension(R.dimen.measurement_text_margin),
                            nominalTextPaint,
                            smallTolerancesTextPaint,
                            bigTolerancesTextPaint,
                            dimensionInRangePaint,
                            dimensionOutOfRangePaint,
                            dimensionExactTolerancePaint,
                            getMeasureUnit(currentStep.getMeasurementUnitType()),
                            showStepNum);
                }
            }
        } else {
            FirebaseCrashlytics.getInstance().recordException(new Exception("drawing is null"));
        }
    }

    /**
     * Prefers the unit selected on the tool of the active step, even when called for a different
     * step. When there is no active step, no tool, or no unit on the tool, it falls back to the
     * measurementUnits given to setDrawing.
     */
    private MeasurementUnit getMeasureUnit(MeasurementStep.MeasurementUnitType measurementUnitType) {
        MeasurementUnit measurementUnit = null;
        if (currentStep != null) {
            Tool tool = MCaliperApplication.getSelectedTool(currentStep.getToolType());
            if (tool != null) {
                measurementUnit = tool.getSelectedUnit(measurementUnitType);
            }
        }
        if (measurementUnit == null) {
            measurementUnit = measurementUnits.getByMeasurementType(measurementUnitType, null);
        }
        return measurementUnit;
    }

    /**
     * Called when the activity is paused
     */
    public void onPause() {
    }

    /**
     * Called after resuming activity (for necessary set ups, etc)
     */
    public void onResume() {
        // Restarts the blink clock. With an old startTime, every frame would pass the threshold
        // and draw the blink color until currentBlinks caught up.
        startTime = System.currentTimeMillis();
        currentBlinks = 0;
    }

    /**
     * Only the drawing id, the fit scale, the three positions and the active step go into the
     * bundle. The background images, steps list, units and flip factors are not stored. The id key
     * is written only when a drawing exists.
     */
    public void onSaveInstanceStateCustom(Bundle outState) {
        if (drawing != null) {
            outState.putLong("SAVE_TAG_DRAWING_ID", drawing.getId());
        }
        outState.putFloat("SAVE_TAG_SCALE_TO_FIT_DRAWING", autoScaleToFitDrawing);
        outState.putParcelable("SAVE_TAG_INITIAL_POSITION", initialPosition);
        outState.putParcelable("SAVE_TAG_CURRENT_POSITION", currentPosition);
        outState.putParcelable("SAVE_TAG_LAST_POSITION_BEFORE_RESET", lastPositionBeforeReset);
        outState.putParcelable("SAVE_TAG_CURRENT_STEP", currentStep);
    }

    /**
     * The drawing is looked up by id only when the key exists. getFloat yields 0 when its key is
     * missing. The positions are replaced as stored, and no redraw is requested here.
     */
    public void onRestoreInstanceStateCustom(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey("SAVE_TAG_DRAWING_ID")) {
            drawing = MCaliperApplication.getDrawingById(savedInstanceState.getLong("SAVE_TAG_DRAWING_ID"));
        }
        autoScaleToFitDrawing = savedInstanceState.getFloat("SAVE_TAG_SCALE_TO_FIT_DRAWING");
        initialPosition = savedInstanceState.getParcelable("SAVE_TAG_INITIAL_POSITION");
        currentPosition = savedInstanceState.getParcelable("SAVE_TAG_CURRENT_POSITION");
        lastPositionBeforeReset = savedInstanceState.getParcelable("SAVE_TAG_LAST_POSITION_BEFORE_RESET");
        currentStep = savedInstanceState.getParcelable("SAVE_TAG_CURRENT_STEP");
    }

    /**
     * Resets the active step, the saved position and all background images, then loads the cached
     * background and refits. The fit reads getWidth and getHeight, so its result depends on the
     * view having been laid out.
     */
    public void setDrawing(Drawing drawing, MeasurementUnits measurementUnits, float maxManualScaleFactor, float maxAutoScaleFactor, boolean showStepNum) {

        Log.d(LOG_TAG, "drawing: " + drawing);

        this.showStepNum = showStepNum;
        this.drawing = drawing;
        // The flip factor changes only when the drawing carries a YScale; otherwise it keeps its
        // earlier value, initially -1.
        if (this.drawing.getYScale() != null) {
            verticalFlipFactor = drawing.getYScale();
        }
        this.measurementUnits = measurementUnits;
        this.currentStep = null;
        this.maxManualScaleFactor = maxManualScaleFactor;
        this.maxAutoScaleFactor = maxAutoScaleFactor;
        lastPositionBeforeReset = null;
        backgroundBmp = null;
        backgroundSVG = null;
        scaledBitmap = null;

        if (drawing.getFileType() == Drawing.FileType.IMAGE_FILE || drawing.getFileType() == Drawing.FileType.SVG_FILE) {
            StorageFactoryImpl storageFactory = new StorageFactoryImpl();
            CachedImagesInfoStorage cachedImagesInfoStorage = storageFactory.getCachedImagesInfoStorage(context);
            ImageStorage imageStorage = storageFactory.getImageStorage(context);

            // The cache lookup uses the negated drawing id and a flag telling whether the file is
            // SVG. The background is loaded only if Is.empty reports a non-empty result.
            boolean isInCache = !Is.empty(cachedImagesInfoStorage.getByImageId(-drawing.getId(), drawing.getFileType() == Drawing.FileType.SVG_FILE));

            if (isInCache) {
                // Both image types are stored under the name "drw-" plus the drawing id, in the
                // background manager's base folder.
                String imageName = "drw-" + drawing.getId();
                if (drawing.getFileType() == Drawing.FileType.IMAGE_FILE) {
                    backgroundBmp = imageStorage.getBitmap(DrawingBackgroundImagesManager.getBaseStorageFolder(), imageName);
                } else {
                    backgroundSVG = imageStorage.getSVG(DrawingBackgroundImagesManager.getBaseStorageFolder(), imageName);
                }
            }
        }

        setCanvasForDrawing();
    }

    /**
     * Replacing the steps refits, so a drawing must already be set.
     */
    public void setMeasurementSteps(ArrayList<MeasurementStep> measurementSteps) {
        this.measurementSteps = measurementSteps;
        setCanvasForDrawing();
    }

    /**
     * Selects the step and zooms to it at the existing fit scale. It then starts a new generation
     * so earlier runnables go stale, resets the blink clock and redraws; the first onDraw posts
     * the blink loop.
     */
    public void animate(MeasurementStep step) {
        this.currentStep = step;
        setCanvasForCurrentStep();
        invalidateRunnable = new InvalidateRunnable(++incrementalInvalidationId);
        startTime = System.currentTimeMillis();
        currentBlinks = 0;
        invalidate();
    }

    private void zoomToFit() {
        // Saves a reference to the current position object. setCanvasForDrawing then installs a
        // new currentPosition, so later gestures do not change the saved one.
        lastPositionBeforeReset = currentPosition;
        setCanvasForDrawing();
    }

    private void returnToLastManualZoom() {
        // The saved object itself becomes currentPosition, so later gestures change it in place.
        // initialPosition keeps the fit, so the next double tap refits again.
        currentPosition = lastPositionBeforeReset;
        postInvalidateOnAnimation();
    }

    /**
     * Fits in two passes. The first scales the union of the drawing bounds, the background rect at
     * the origin, and the line bounds of either the active step or every step. The second enlarges
     * that union by the step text measured at the first scale.
     */
    private void setCanvasForDrawing() {
        RectF originalSizeBounds = new RectF(drawing.getBounds());
        Log.w(LOG_TAG, "TEST originalSizeBounds: " + originalSizeBounds);

        if (backgroundBmp != null) {
            RectF backgroundBmpRect = new RectF(0, 0, backgroundBmp.getWidth(), backgroundBmp.getHeight());
            originalSizeBounds.union(backgroundBmpRect);
        } else if (backgroundSVG != null) {
            float svgWidth;
            if (drawing.getSvgBackgroundWidth() != null) {
                svgWidth = drawing.getSvgBackgroundWidth().floatValue();
            } else {
                RectF viewBox = backgroundSVG.getDocumentViewBox();
                svgWidth = viewBox.right - viewBox.left;
            }

            float svgHeight;
            if (drawing.getSvgBackgroundHeight() != null) {
                svgHeight = drawing.getSvgBackgroundHeight().floatValue();
            } else {
                RectF viewBox = backgroundSVG.getDocumentViewBox();
                svgHeight = viewBox.bottom - viewBox.top;
            }

            RectF backgroundSvgRect = new RectF(0, 0, svgWidth, svgHeight);
            originalSizeBounds.union(backgroundSvgRect);
        }

        if (currentStep != null) {
            RectF linesBounds = currentStep.getLinesBounds();
            originalSizeBounds.union(linesBounds);
        } else if (!Is.empty(measurementSteps)) { // zoom to fit
            for (Object measurementStepObj : measurementSteps) {
                MeasurementStep measurementStep = (MeasurementStep) measurementStepObj;
                RectF linesBounds = measurementStep.getLinesBounds();
                originalSizeBounds.union(linesBounds);
                Log.w(LOG_TAG, "TESTING originalSizeBounds: " + originalSizeBounds + " after step: " + measurementStep.getLabel() + ": line bounds: " + linesBounds);
            }
        }

        float canvasPadding = getResources().getDimension(R.dimen.canvas_padding);

        // Example: a 1000×800 view with 20 px padding and 480×190 bounds gives x 960/480 = 2 and y
        // 760/190 = 4. The smaller value, 2, wins.
        float scaleXfactor = (getWidth() - canvasPadding * 2) / originalSizeBounds.width();
        float scaleYfactor = (getHeight() - canvasPadding * 2) / originalSizeBounds.height();
        float scaleFactor = scaleXfactor < scaleYfactor ? scaleXfactor : scaleYfactor;

        // Centering offsets are −left·s + (W − width·s)/2. Example: left 10, width 480, s 2 on a
        // 1000-wide view gives −20 + 20 = 0, putting the left edge at 20 px.
        float offsetX = originalSizeBounds.left * -1 * scaleFactor + (getWidth() - originalSizeBounds.width() * scaleFactor) / 2f;
        float offsetY = originalSizeBounds.top * -1 * scaleFactor + (getHeight() - originalSizeBounds.height() * scaleFactor) / 2f;

        // The union of lines and background in screen pixels at the first-pass scale, the base to
        // which text bounds are added.
        RectF scaledSizeBounds = new RectF(
                originalSizeBounds.left * scaleFactor + offsetX,
                originalSizeBounds.top * scaleFactor + offsetY,
                originalSizeBounds.right * scaleFactor + offsetX,
                originalSizeBounds.bottom * scaleFactor + offsetY
        );
        Log.w(LOG_TAG, "TESTING scaledSizeBounds: " + scaledSizeBounds + ", width: " + scaledSizeBounds.width());

        // Copied so text can enlarge the box without altering the line bounds.
        RectF scaledSizeInclusiveBounds = new RectF(scaledSizeBounds);

        // here we consider current step (if zooming to step bounds) or all of the ones in list (if zooming to fit)
        if (currentStep != null) {
            if (currentStep.hasText()) {
                // Text bounds come back in screen pixels, computed from the first-pass scale,
                // offsets and view height, matching scaledSizeBounds.
                RectF stepOfStepAllText = currentStep.getTextBounds(context,
                        true,
                        getHeight(),
                        scaleFactor,
                        offsetX,
                        offsetY,
                        getResources().getDimension(R.dimen.measurement_text_margin),
                        nominalTextPaint,
                        smallTolerancesTextPaint,
                        bigTolerancesTextPaint,
                        dimensionInRangePaint,
                        dimensionOutOfRangePaint,
                        dimensionExactTolerancePaint,
                        getMeasureUnit(currentStep.getMeasurementUnitType()),
                        showStepNum);
                scaledSizeInclusiveBounds.union(stepOfStepAllText);
                Log.w(LOG_TAG, "TESTING scaledSizeInclusiveBounds: " + scaledSizeInclusiveBounds + " after step: " + currentStep.getLabel() + ": width: " + scaledSizeInclusiveBounds.width());
            }
        } else if (!Is.empty(measurementSteps)) { // zoom to fit
            for (Object measurementStepObj : measurementSteps) {
                MeasurementStep measurementStep = (MeasurementStep) measurementStepObj;
                if (measurementStep.hasText()) {
                    RectF stepOfAllStepIfText = measurementStep.getTextBounds(context,
                            true,
                            getHeight(),
                            scaleFactor,
                            offsetX,
                            offsetY,
                            getResources().getDimension(R.dimen.measurement_text_margin),
                            nominalTextPaint,
                            smallTolerancesTextPaint,
                            bigTolerancesTextPaint,
                            dimensionInRangePaint,
                            dimensionOutOfRangePaint,
                            dimensionExactTolerancePaint,
                            getMeasureUnit(measurementStep.getMeasurementUnitType()),
                            showStepNum);
                    scaledSizeInclusiveBounds.union(stepOfAllStepIfText);
                }
            }
        }

        // Text bounds were measured in screen pixels at scaleFactor, so the room-to-text ratio is
        // multiplied back onto the first-pass factor. Example: 960 px available, text widening the
        // bounds to 1200 px, scaleFactor 2 gives 0.8 × 2 = 1.6.
        float inclusiveScaleXfactor = (getWidth() - canvasPadding * 2) / scaledSizeInclusiveBounds.width();
        float inclusiveScaleYfactor = (getHeight() - canvasPadding * 2) / scaledSizeInclusiveBounds.height();

        inclusiveScaleXfactor *= scaleFactor;
        inclusiveScaleYfactor *= scaleFactor;
        // The smaller axis factor wins so lines and text fit both ways. The offsets are then
        // recomputed to center the bounds at this value.
        autoScaleToFitDrawing = inclusiveScaleXfactor < inclusiveScaleYfactor ? inclusiveScaleXfactor : inclusiveScaleYfactor;
        // Only the line and background bounds are centered. Text widens the box, which lowers the
        // scale, but does not shift the center.
        offsetX = originalSizeBounds.left * -1 * autoScaleToFitDrawing + (getWidth() - originalSizeBounds.width() * autoScaleToFitDrawing) / 2f;
        offsetY = originalSizeBounds.top * -1 * autoScaleToFitDrawing + (getHeight() - originalSizeBounds.height() * autoScaleToFitDrawing) / 2f;

        // The fit carries all of the scaling through autoScaleToFitDrawing, so the manual scale
        // starts at 1.
        setCanvas(1, offsetX, offsetY);
    }

    /**
     * Zooms to the active step without changing autoScaleToFitDrawing. It fits the step's lines in
     * pixels, divides by the fit scale to get a manual factor, and caps it at maxAutoScaleFactor.
     * Example: a 100×50 step in a 1000×800 view with 20 px padding gives 9.6; with a fit of 2 that
     * is 4.8, capped to 3 if the max is 3.
     */
    private void setCanvasForCurrentStep() {
        float canvasPadding = getResources().getDimension(R.dimen.canvas_padding);

        RectF stepBounds = currentStep.getLinesBounds();

        float scaleXfactor = (getWidth() - canvasPadding * 2) / stepBounds.width();
        float scaleYfactor = (getHeight() - canvasPadding * 2) / stepBounds.height();
        float scaleFactor = scaleXfactor < scaleYfactor ? scaleXfactor : scaleYfactor;
        scaleFactor /= autoScaleToFitDrawing;
        scaleXfactor = scaleFactor > maxAutoScaleFactor ? maxAutoScaleFactor : scaleFactor;

        // Puts the step center at the view center in fit-scale space. onDraw scales around that
        // same center, so the step stays centered at any manual scale.
        float offsetX = getWidth() / 2 - currentStep.getCenterX() * autoScaleToFitDrawing;
        float offsetY = getHeight() / 2 - currentStep.getCenterY(true) * autoScaleToFitDrawing;
        setCanvas(scaleXfactor, offsetX, offsetY);
    }

    /**
     * Builds both positions from the same values, with current as a copy, so gestures leave the
     * stored fit alone. It also bumps the generation and rebuilds the scaled bitmap, since the fit
     * scale may have changed.
     */
    private void setCanvas(float manualScale, float offsetX, float offsetY) {

        Log.w(LOG_TAG, "setCanvas / offsetX: " + offsetX + ", offsetY: " + offsetY);

        initialPosition = new DrawingPosition(manualScale, offsetX, offsetY);
        currentPosition = new DrawingPosition(initialPosition);
        incrementalInvalidationId++;

        prepareScaledBitmap();
        invalidate();
    }

    private void prepareScaledBitmap() {
        if (backgroundBmp != null) {
            // Each side is the original size times the fit scale, truncated. Example: 800 px × 1.6
            // = 1280. createScaledBitmap rejects a side that comes out as 0.
            scaledBitmap = Bitmap.createScaledBitmap(
                    backgroundBmp,
                    (int) (backgroundBmp.getWidth() * autoScaleToFitDrawing),
                    (int) (backgroundBmp.getHeight() * autoScaleToFitDrawing),
                    true
            );
        }
    }

    public void toggleShowSteps() {
        showSteps(!showSteps);
    }

    /**
     * Clears the saved position, so a double tap at the fit no longer restores it. The current
     * position and fit are kept; the view is only redrawn.
     */
    public void showSteps(boolean showSteps) {
        this.showSteps = showSteps;
        Log.d(LOG_TAG, "showSteps: " + showSteps);
        lastPositionBeforeReset = null;
        invalidate();
    }
}
