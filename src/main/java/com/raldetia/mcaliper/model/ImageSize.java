/*
 * Ties each display image size to the supported width to request for a given device type and
 * density. HALF_SCREEN_WIDTH holds a set of (device type, density, width) triples, which getWidth
 * scans.
 */
package com.raldetia.mcaliper.model;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public enum ImageSize {
    /**
     * Tablet entries reuse the constant the phone list gives two densities higher, so a tablet at
     * MDPI asks for W_360 like a phone at XHDPI. LDPI has no entry.
     */
    HALF_SCREEN_WIDTH(new HashSet(){{
        final AndroidDeviceType phone = AndroidDeviceType.PHONE;
        final Density mdpi = Density.MDPI;
        add(new Triple<>(phone, mdpi, SupportedImageWidth.W_180));
        final Density hdpi = Density.HDPI;
        add(new Triple<>(phone, hdpi, SupportedImageWidth.W_270));
        final Density xhdpi = Density.XHDPI;
        add(new Triple<>(phone, xhdpi, SupportedImageWidth.W_360));
        final Density xxhdpi = Density.XXHDPI;
        add(new Triple<>(phone, xxhdpi, SupportedImageWidth.W_540));
        final Density xxxhdpi = Density.XXXHDPI;
        add(new Triple<>(phone, xxxhdpi, SupportedImageWidth.W_720));

        final AndroidDeviceType tablet = AndroidDeviceType.TABLET;
        add(new Triple<>(tablet, mdpi, SupportedImageWidth.W_360));
        add(new Triple<>(tablet, hdpi, SupportedImageWidth.W_540));
        add(new Triple<>(tablet, xhdpi, SupportedImageWidth.W_720));
        add(new Triple<>(tablet, xxhdpi, SupportedImageWidth.W_1080));
        add(new Triple<>(tablet, xxxhdpi, SupportedImageWidth.W_1440));
    }});

    private Set deviceTypeDensityWidthTriples;

    ImageSize(Set deviceTypeDensityWidthTriples) {
        this.deviceTypeDensityWidthTriples = deviceTypeDensityWidthTriples;
    }

    /**
     * Scans linearly for the first triple whose device type and density both match. A missing
     * pair, such as PHONE with LDPI, falls back to W_1080. The raw Set needs unchecked casts, so
     * each triple must hold a SupportedImageWidth as its third value.
     */
    public SupportedImageWidth getWidth(AndroidDeviceType deviceType, Density density) {
        SupportedImageWidth pixels = null;
        Iterator iterator = deviceTypeDensityWidthTriples.iterator();
        while (iterator.hasNext()) {
            final Triple triple = (Triple) iterator.next();
            if (triple.getA() == deviceType && triple.getB() == density) {
                pixels = (SupportedImageWidth) triple.getC();
                break;
            }
        }
        if (pixels == null) {
            pixels = SupportedImageWidth.W_1080;
        }
        return pixels;
    }
}
