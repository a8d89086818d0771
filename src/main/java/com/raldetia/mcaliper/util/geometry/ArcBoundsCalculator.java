/*
 * Computes the axis-aligned bounds of a circular arc in Canvas coordinates, where y grows
 * downward, so 90 degrees points down and 270 points up. getBorderAngles finds the angles of the
 * leftmost, topmost, rightmost and bottommost points. calculate maps each of them through cos or
 * sin, scaled by the radius and offset by the center. Each extreme is the axis direction (180,
 * 270, 0 or 90) when the arc covers it; otherwise it is the endpoint lying farther that way,
 * picked using quadrants and angular distances.
 */
package com.raldetia.mcaliper.util.geometry;

import android.graphics.RectF;

import com.raldetia.mcaliper.model.dto.ElementArc;

import java.util.Arrays;
import java.util.List;

// Angles are measured clockwise from the `positive x` direction because of how Canvas.drawArc method works, and they are
// in the range [0, 360] degrees. All measured from the arc center

public class ArcBoundsCalculator {

    /**
     * These are quadrants as numbered by getQuadrant. Quadrants 2 and 3 have negative cosine (the
     * left half), and quadrants 3 and 4 have negative sine (the upper half, since y points down).
     */
    private static final List< Integer > LEFT_QUADRANTS = Arrays.asList(2, 3);
    private static final List< Integer > RIGHT_QUADRANTS = Arrays.asList(1, 4);
    private static final List< Integer > TOP_QUADRANTS = Arrays.asList(3, 4);
    private static final List< Integer > BOTTOM_QUADRANTS = Arrays.asList(1, 2);

	private float startAngle;
    private float endAngle;
    private float radius;
    private float centerX;
    private float centerY;
    private RectF bounds;
    /**
     * A 360-degree sweep makes endAngle equal startAngle, just as a zero sweep does; this flag
     * tells the two cases apart in getBorderAngles.
     */
    private boolean isFullCircle;

    public ArcBoundsCalculator(ElementArc arc) {
        startAngle = arc.getStartAngle();
        isFullCircle = arc.getSweepAngle() == 360;
        endAngle = ( startAngle + arc.getSweepAngle() ) % 360;
        radius = arc.getRadius();
        centerX = arc.getCenterX();
        centerY = arc.getCenterY();
    }

    /**
     * Computed once, then the same RectF instance is returned, so a caller that changes it changes
     * what later calls see.
     */
    public RectF calculate() {
        if ( bounds != null )
            return bounds;

        // clockwise
        float[] borderAngles = getBorderAngles( startAngle, endAngle );
        // cos and sin are rounded to two decimals, so values like cos 90 land exactly on the
        // center and each offset is a multiple of 0.01 radius. Example: start 0 with sweep 90
        // gives border angles {90, 0, 0, 90}, hence (centerX, centerY, centerX + radius, centerY +
        // radius).
        float leftMostX = Math.round( Math.cos( borderAngles[ 0 ] * Math.PI / 180 ) * 100 ) / 100f * radius + centerX;
        float topMostY = Math.round( Math.sin( borderAngles[ 1 ] * Math.PI / 180 ) * 100 ) / 100f * radius + centerY;
        float rightMostX = Math.round( Math.cos( borderAngles[ 2 ] * Math.PI / 180 ) * 100 ) / 100f * radius + centerX;
        float bottomMostY = Math.round( Math.sin( borderAngles[ 3 ] * Math.PI / 180 ) * 100 ) / 100f * radius + centerY;

	    bounds = new RectF( leftMostX, topMostY, rightMostX, bottomMostY );
	    return bounds;
    }

	private float[] getBorderAngles(float startAngle, float endAngle) {
	    if ( startAngle > 360 )
            throw new IllegalArgumentException( "Start angle cannot be more than 360 degrees: " + startAngle );
        if ( endAngle > 360 )
            throw new IllegalArgumentException( "End angle cannot be more than 360 degrees: " + endAngle );

        // A full circle reaches all four axis directions; a zero sweep collapses the bounds to the
        // single start point.
        if ( startAngle == endAngle )
            return isFullCircle ? new float[] { 180, 270, 0, 90 } : new float[] { startAngle, startAngle, startAngle, startAngle };

        float leftMostAngle = getLeftmostAngleInRange( startAngle, endAngle );
        float rightMostAngle = getRightmostAngleInRange( startAngle, endAngle );
        float topMostAngle = getTopmostAngleInRange( startAngle, endAngle );
        float bottomMostAngle = getBottommostAngleInRange( startAngle, endAngle );

        return new float[] { leftMostAngle, topMostAngle, rightMostAngle, bottomMostAngle } ;
	}

    /**
     * Returns 180 when the clockwise range covers it; a wrapping range (start >= next) covers it
     * when start <= 180 or next >= 180. Otherwise an endpoint in quadrant 2 or 3 beats one outside
     * them. Of two endpoints on the same side, the one farther from the vertical axis wins when
     * both are left, and the nearer one when neither is. Example: 10 to 80 picks 80.
     */
    private float getLeftmostAngleInRange( float startAngle, float nextAngle ) {
        if ( startAngle < nextAngle && startAngle <= 180 && nextAngle >= 180 )
            return 180;
        else if ( startAngle >= nextAngle && ( startAngle <= 180 || nextAngle >= 180 ) ) // arc wraps past 0 degrees
            return 180;

        int startAngleQuadrant = getQuadrant( startAngle );
        int nextAngleQuadrant = getQuadrant( nextAngle );

        if ( LEFT_QUADRANTS.contains( startAngleQuadrant ) && LEFT_QUADRANTS.contains( nextAngleQuadrant ) )
            return getDistanceFromCircleCenterX( startAngle ) > getDistanceFromCircleCenterX( nextAngle ) ? startAngle : nextAngle;
        else if ( ! LEFT_QUADRANTS.contains( startAngleQuadrant ) && LEFT_QUADRANTS.contains( nextAngleQuadrant ) )
            return nextAngle;
        else if ( LEFT_QUADRANTS.contains( startAngleQuadrant ) && ! LEFT_QUADRANTS.contains( nextAngleQuadrant ) )
            return startAngle;
        else if ( ! LEFT_QUADRANTS.contains( startAngleQuadrant ) && ! LEFT_QUADRANTS.contains( nextAngleQuadrant ) )
            return getDistanceFromCircleCenterX( startAngle ) > getDistanceFromCircleCenterX( nextAngle ) ? nextAngle : startAngle;
        else
            return 0;
    }

	/**
	 * Mirrors the leftmost logic for quadrants 1 and 4, where 0 is the extreme direction.
	 */
	private float getRightmostAngleInRange( float startAngle, float nextAngle ) {
        int startAngleQuadrant = getQuadrant( startAngle );
        int nextAngleQuadrant = getQuadrant( nextAngle );

        // A start angle larger than the end angle means the arc crosses 0 degrees, the
        // rightmost point.
        if ( startAngle > nextAngle )
            return 0;

        if ( RIGHT_QUADRANTS.contains( startAngleQuadrant ) && RIGHT_QUADRANTS.contains( nextAngleQuadrant ) )
            return getDistanceFromCircleCenterX( startAngle ) > getDistanceFromCircleCenterX( nextAngle ) ? startAngle : nextAngle;
        else if ( ! RIGHT_QUADRANTS.contains( startAngleQuadrant ) && RIGHT_QUADRANTS.contains( nextAngleQuadrant ) )
            return nextAngle;
        else if ( RIGHT_QUADRANTS.contains( startAngleQuadrant ) && ! RIGHT_QUADRANTS.contains( nextAngleQuadrant ) )
            return startAngle;
        else if ( ! RIGHT_QUADRANTS.contains( startAngleQuadrant ) && ! RIGHT_QUADRANTS.contains( nextAngleQuadrant ) )
            return getDistanceFromCircleCenterX( startAngle ) > getDistanceFromCircleCenterX( nextAngle ) ? nextAngle : startAngle;
        else
            return 0;
    }

    /**
     * Same scheme around 270, the upward direction. Here distance from the horizontal axis
     * decides: larger wins when both endpoints are in quadrants 3 or 4.
     */
    private float getTopmostAngleInRange( float startAngle, float nextAngle ) {
        if ( startAngle < nextAngle && startAngle <= 270 && nextAngle >= 270 )
            return 270;
        else if ( startAngle >= nextAngle && ( startAngle <= 270 || nextAngle >= 270 ) ) // arc wraps past 0 degrees
            return 270;

        int startAngleQuadrant = getQuadrant( startAngle );
	    int nextAngleQuadrant = getQuadrant( nextAngle );

	    if ( TOP_QUADRANTS.contains( startAngleQuadrant ) && TOP_QUADRANTS.contains( nextAngleQuadrant ) )
		    return getDistanceFromCircleCenterY( startAngle ) > getDistanceFromCircleCenterY( nextAngle ) ? startAngle : nextAngle;
        else if ( ! TOP_QUADRANTS.contains( startAngleQuadrant ) && TOP_QUADRANTS.contains( nextAngleQuadrant ) )
            return nextAngle;
        else if ( TOP_QUADRANTS.contains( startAngleQuadrant ) && ! TOP_QUADRANTS.contains( nextAngleQuadrant ) )
            return startAngle;
	    else if ( ! TOP_QUADRANTS.contains( startAngleQuadrant ) && ! TOP_QUADRANTS.contains( nextAngleQuadrant ) )
		    return getDistanceFromCircleCenterY( startAngle ) > getDistanceFromCircleCenterY( nextAngle ) ? nextAngle : startAngle;
        else
            return 0;
    }

    /**
     * Example: 200 to 250 neither wraps nor covers 90, and both angles are outside the bottom
     * half. Their distances are 20 and 70, so 200 is picked: the endpoint nearer the horizontal
     * axis, and therefore lower.
     */
    private float getBottommostAngleInRange( float startAngle, float nextAngle ) {
        if ( startAngle < nextAngle && startAngle <= 90 && nextAngle >= 90 )
            return 90;
        else if ( startAngle >= nextAngle && ( startAngle <= 90 || nextAngle >= 90 ) ) // arc wraps past 0 degrees
            return 90;

	    int startAngleQuadrant = getQuadrant( startAngle );
	    int nextAngleQuadrant = getQuadrant( nextAngle );

	    if ( BOTTOM_QUADRANTS.contains( startAngleQuadrant ) && BOTTOM_QUADRANTS.contains( nextAngleQuadrant ) )
		    return getDistanceFromCircleCenterY( startAngle ) > getDistanceFromCircleCenterY( nextAngle ) ? startAngle : nextAngle;
        else if ( ! BOTTOM_QUADRANTS.contains( startAngleQuadrant ) && BOTTOM_QUADRANTS.contains( nextAngleQuadrant ) )
            return nextAngle;
        else if ( BOTTOM_QUADRANTS.contains( startAngleQuadrant ) && ! BOTTOM_QUADRANTS.contains( nextAngleQuadrant ) )
            return startAngle;
	    else if ( ! BOTTOM_QUADRANTS.contains( startAngleQuadrant ) && ! BOTTOM_QUADRANTS.contains( nextAngleQuadrant ) )
		    return getDistanceFromCircleCenterY( startAngle ) > getDistanceFromCircleCenterY( nextAngle ) ? nextAngle : startAngle;
        else
            return 0;
    }

    // angular distance from the nearest horizontal axis direction (0, 180 or 360 degrees)
    private float getDistanceFromCircleCenterY( float angle ) {
        float distance;
        int q = getQuadrant( angle );

        switch ( q ) {
            case 1:
                distance = angle;
                break;
            case 2: case 3:
                distance = Math.abs( angle - 180 );
                break;
            case 4:
                distance = Math.abs( angle - 360 );
                break;
            default:
                distance = 0;
        }

        return distance;
    }

    /**
     * Angular distance to the vertical direction in the same half: 90 for quadrants 1 and 2, 270
     * for quadrants 3 and 4. A larger value means a larger absolute cosine, i.e. a point farther
     * left or right of the center; 10 gives 80.
     */
    private float getDistanceFromCircleCenterX( float angle ) {
        int q = getQuadrant( angle );
        int rightMostAngle = ( q == 1 || q == 2 ) ? 90 : 270;

        return Math.abs( angle - rightMostAngle );
    }

    /**
     * Each boundary belongs to the lower quadrant: 90 is in quadrant 1, 180 in 2, 270 in 3, and
     * both 0 and 360 in 1. Negative angles also give 1.
     */
    private int getQuadrant( float angle ) {
        if ( angle > 360 )
            throw new IllegalArgumentException( "Angle cannot be more than 360 degrees: " + angle );
        angle = angle == 360 ? 0 : angle;

        return angle > 270 ? 4 :
                angle > 180 ? 3 :
                    angle > 90 ? 2 : 1;
    }
}
