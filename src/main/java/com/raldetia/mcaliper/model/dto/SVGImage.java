/*
 * Wraps an androidsvg SVG object so it can be used where an IImage is expected.
 */
package com.raldetia.mcaliper.model.dto;

import com.caverock.androidsvg.SVG;

public class SVGImage implements IImage {

    private SVG svg;

    public SVGImage(SVG svg) {
        this.svg = svg;
    }

}
