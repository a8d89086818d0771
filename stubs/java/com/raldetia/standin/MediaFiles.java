package com.raldetia.standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Part of the server stand-in (StandInServer), standing in for the server's media files: plain
 * placeholder drawing thumbnails and backgrounds, made in code when asked for.
 */
class MediaFiles {

    /** A PNG of the given size in a light colour picked from the drawing id, with a dark frame. */
    static byte[] png(int width, int height, long drawingId) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((drawingId * 0.17f) % 1f, 0.25f, 0.95f)));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.DARK_GRAY);
        g.drawRect(0, 0, width - 1, height - 1);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * An SVG of the given size (as its viewBox only, so a renderer scales it to the area it is given)
     * with a frame and a centre cross.
     */
    static byte[] svg(double width, double height) {
        String svg = String.format(Locale.US,
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 %1$.0f %2$.0f\">\n"
                        + "  <rect x=\"1\" y=\"1\" width=\"%3$.0f\" height=\"%4$.0f\" fill=\"#f4f4f4\" stroke=\"#999999\"/>\n"
                        + "  <line x1=\"%5$.0f\" y1=\"0\" x2=\"%5$.0f\" y2=\"%2$.0f\" stroke=\"#cccccc\"/>\n"
                        + "  <line x1=\"0\" y1=\"%6$.0f\" x2=\"%1$.0f\" y2=\"%6$.0f\" stroke=\"#cccccc\"/>\n"
                        + "</svg>\n",
                width, height, width - 2, height - 2, width / 2, height / 2);
        return svg.getBytes(StandardCharsets.UTF_8);
    }
}
