/*
 * Holds one drawing's identity, display data, element geometry and measurement settings, all
 * filled once by the constructor and read back through getters. Only measurementUnits can be
 * changed afterwards, and only toString reads it. The constructor turns the file-type text into a
 * FileType constant. Equality and hashing use the id alone, so two instances with the same id
 * match whatever else they hold.
 */
package com.raldetia.mcaliper.model.dto;

import android.graphics.RectF;

import com.raldetia.caliperdriver.MeasurementUnit;

import java.util.List;

public class Drawing {

    public enum FileType {
        ZIP_FILE,
        IMAGE_FILE,
        SVG_FILE
    }

    private long id;
    private String name;
    private String barcode;
    private List<DrawingElement> elements;
    private RectF elementsBounds;
    private String instructions;
    private FileType fileType;
    private String photo;
    private Float xScale;

    /**
     * Not set by the constructor, so it stays null until setMeasurementUnits is called.
     */
    private MeasurementUnits measurementUnits;

    private Float yScale;

    private MeasurementUnit distUnit = null;
    private MeasurementUnit angleUnit = null;
    private Double svgBackgroundWidth;
    private Double svgBackgroundHeight;
    private MeasurementType measurementType;

    public MeasurementUnit getDistUnit() {
        return distUnit;
    }

    public MeasurementUnit getAngleUnit() {
        return angleUnit;
    }

    public Double getSvgBackgroundWidth() {
        return svgBackgroundWidth;
    }

    public Double getSvgBackgroundHeight() {
        return svgBackgroundHeight;
    }

    public MeasurementType getMeasurementType() {
        return measurementType;
    }

    /**
     * The elements list and bounds rectangle are stored as given, not copied, so later changes by
     * the caller show through the getters.
     */
    public Drawing(long id, String name, String barcode, MeasurementType measurementType, MeasurementUnit distUnit, MeasurementUnit angleUnit,
                   Double svgBackgroundWidth, Double svgBackgroundHeight, List elements, RectF elementsBounds, String instructions,
                   String fileType, String photo, Float xScale, Float yScale) {
        this.id = id;
        this.name = name;
        this.barcode = barcode;
        this.elements = elements;
        this.elementsBounds = elementsBounds;
        this.instructions = instructions;
        // valueOf needs an exact, case-sensitive constant name: "SVG_FILE" works, "svg_file"
        // throws IllegalArgumentException. Null text leaves fileType null.
        this.fileType = fileType!=null ? Drawing.FileType.valueOf(fileType) : null;
        this.photo = photo;
        this.xScale = xScale;
        this.yScale = yScale;
        this.distUnit = distUnit;
        this.angleUnit = angleUnit;
        this.svgBackgroundWidth = svgBackgroundWidth;
        this.svgBackgroundHeight = svgBackgroundHeight;
        this.measurementType = measurementType;
    }

    public void setMeasurementUnits(MeasurementUnits measurementUnits) {
        this.measurementUnits = measurementUnits;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getBarcode() {
        return barcode;
    }

    public List<DrawingElement> getElements() {
        return elements;
    }

    public FileType getFileType() {
        return fileType;
    }

    public String getPhoto() {
        return photo;
    }

    public RectF getBounds() {
        return elementsBounds;
    }

    public String getInstructions() {
        return instructions;
    }

    public Float getXScale() {
        return xScale;
    }

    public Float getYScale() {
        return yScale;
    }

    @Override
    public String toString() {
        return "Drawing{" +
                "measurementUnit=" + measurementUnits +
                ", elements=" + elements +
                ", elementsBounds=" + elementsBounds +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof Drawing) {
            // Compares ids only, so it stays consistent with hashCode, which also uses only the
            // id.
            return ((Drawing)obj).getId()==getId();
        }
        return  false;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits of the long id into the low 32 with XOR, the same mix as
        // Long.hashCode. For example, id 5 gives 5.
        return (int) (id ^ (id >>> 32));
    }
}
