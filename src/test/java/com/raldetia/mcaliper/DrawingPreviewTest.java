/*
 * Checks the drawing preview by rendering its view to bitmaps and finding features by colour.
 * painted takes the bounds of the non-white pixels as the drawing's place on screen, and x and y
 * map a point of the 400 x 300 drawing into those bounds, so shows can look for a dark or blue
 * pixel near that point. setUp starts the server, signs in and waits until both backgrounds are in
 * the image cache. The first test compares renders taken before and after the measurements button
 * is clicked, then pinches, drags and opens the info screen. The second test checks that an SVG
 * background keeps the same proportions.
 */
package com.raldetia.mcaliper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import com.raldetia.mcaliper.storage.ImageStorage;
import com.raldetia.mcaliper.storage.StorageFactoryImpl;
import com.raldetia.mcaliper.view.activity.DrawingInfoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.function.IntPredicate;

/**
 * The drawing preview draws the drawing's elements over its background (image or SVG, from the
 * cache), zooms and pans; the info button shows the instructions. The seed's backgrounds are
 * 400 x 300 drawing units and fill the area they are drawn to, so their painted bounds give the
 * drawing's place on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingPreviewTest {

    /** The drawing's lines (theme colour #212121). */
    private static final IntPredicate DARK = c -> Color.alpha(c) > 0 && Color.red(c) < 128 && Color.green(c) < 128 && Color.blue(c) < 128;
    /** The steps' measuring lines (#1E88E5). */
    private static final IntPredicate BLUE = c -> Color.alpha(c) > 0 && Color.red(c) < 100 && Color.blue(c) > 180;

    /**
     * The template grid returned by signing in; each test opens a drawing card from it.
     */
    private Activity grid;

    @Before
    public void setUp() throws Exception {
        App.startServer();
        grid = App.signIn("operator@example.com", "secret");
        ImageStorage images = new StorageFactoryImpl().getImageStorage(RuntimeEnvironment.getApplication());
        // Both cache lookups must succeed before any test renders, because the painted bounds are
        // taken to be the drawing's place only when the background fills them.
        Ui.waitUntil("cached backgrounds", () -> images.getBitmap("drawings/", "drw-101") != null
                && images.getSVG("drawings/", "drw-102") != null);
    }

    @After
    public void tearDown() {
        App.stopServer();
    }

    @Test
    public void previewDrawsElementsOnImageBackgroundZoomsPansAndShowsInstructions() throws Exception {
        Activity preview = Ui.openCard(grid, "Flange FL-100");
        View drawing = preview.findViewById(R.id.drawing_initial_technical_drawing_view);
        // This render comes before the measurements button is clicked, so it still carries the
        // steps' measuring lines and stamps; the later render is the one used for the drawing's
        // elements.
        Bitmap withSteps = Ui.render(drawing);
        preview.findViewById(R.id.drawing_initial_measurements_button).performClick();
        Bitmap shown = Ui.render(drawing);
        // The bounds come from the render without steps, and every lookup, including those on
        // withSteps, is mapped through this same rectangle.
        Rect paper = painted(shown);
        // 400 / 300 is about 1.333; the 0.02 tolerance absorbs the whole-pixel rounding of the
        // bounds.
        assertEquals(4 / 3f, paper.width() / (float) paper.height(), 0.02f);
        assertTrue("line", shows(shown, paper, 200, 60, DARK));
        assertTrue("circle", shows(shown, paper, 200, 110, DARK));
        assertTrue("arc", shows(shown, paper, 200, 80, DARK));
        // Drawing point (200, 150) is expected to hold plain background, so a dark pixel there
        // means an element was drawn where none belongs.
        assertFalse("background", shows(shown, paper, 200, 150, DARK));
        assertTrue("step arrow", shows(withSteps, paper, 88, 270, BLUE));
        assertFalse("steps hidden", shows(shown, paper, 88, 270, BLUE));
        // The two renders must differ at drawing point (105, 85), where the step's stamp appears
        // only while steps are shown.
        assertNotEquals("step stamp", shown.getPixel(x(paper, 105), y(paper, 85)), withSteps.getPixel(x(paper, 105), y(paper, 85)));

        // Pinches about the view's centre; settle lets the zoom finish before the next render.
        Ui.pinch(drawing, drawing.getWidth() / 2f, drawing.getHeight() / 2f, 180, 270);
        Ui.settle();
        Rect zoomed = painted(Ui.render(drawing));
        // The painted height must grow by more than 20 %, so a pinch that does nothing or zooms
        // out fails.
        assertTrue("zoomed in", zoomed.height() > paper.height() * 1.2f);
        Ui.drag(drawing, 100, 100, 40, 30);
        Ui.settle();
        Rect panned = painted(Ui.render(drawing));
        // The pan must move the painted area down by 30 px, within 2 px. For example, a zoomed top
        // of 40 must become a top between 68 and 72.
        assertEquals(zoomed.top + 30, panned.top, 2);

        preview.findViewById(R.id.drawing_initial_info_button).performClick();
        // App.next returns the activity the info button started, which must be the info screen
        // showing the drawing's instructions.
        Activity info = App.next(preview);
        assertEquals(DrawingInfoActivity.class, info.getClass());
        assertEquals("Clamp the flange on the surface plate before measuring.",
                ((TextView) info.findViewById(R.id.drawing_info_instructions)).getText().toString());
    }

    @Test
    public void svgBackgroundIsScaledWithTheDrawing() throws Exception {
        // Runs the same checks on the drawing whose cached background is the SVG one, which must
        // fill the same 4:3 area as the image background.
        Activity preview = Ui.openCard(grid, "Bracket BR-200");
        View drawing = preview.findViewById(R.id.drawing_initial_technical_drawing_view);
        preview.findViewById(R.id.drawing_initial_measurements_button).performClick();
        Bitmap shown = Ui.render(drawing);
        Rect paper = painted(shown);
        assertEquals(4 / 3f, paper.width() / (float) paper.height(), 0.02f);
        assertTrue("line", shows(shown, paper, 200, 80, DARK));
        assertTrue("hole", shows(shown, paper, 120, 135, DARK));
    }

    /** Bounds of the pixels painted in something other than white. */
    private static Rect painted(Bitmap bitmap) {
        // Stays null when no pixel qualifies, so a blank render returns null and the caller fails
        // on its first use of the bounds.
        Rect bounds = null;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int c = bitmap.getPixel(x, y);
                // Only fully opaque pixels count, and a channel sum under 750 (white is 765)
                // leaves near-white pixels out; for example, (250, 250, 250) sums to exactly 750
                // and is ignored.
                if (Color.alpha(c) == 255 && Color.red(c) + Color.green(c) + Color.blue(c) < 750) {
                    if (bounds == null) {
                        // The rectangle is seeded at the first painted pixel so that the origin is
                        // not pulled into the bounds, as it would be by a default zero rectangle.
                        bounds = new Rect(x, y, x + 1, y + 1);
                    }
                    // union(x, y) moves an edge only onto x or y itself, so right and bottom end
                    // on the last pixel's coordinate rather than one past it.
                    bounds.union(x, y);
                }
            }
        }
        return bounds;
    }

    /** Whether a pixel of that colour lies within 2 px of the point (x, y) of a 400 x 300 drawing shown on paper. */
    private static boolean shows(Bitmap bitmap, Rect paper, float x, float y, IntPredicate colour) {
        // Scans the 5 x 5 window centred on the mapped point, so a line drawn a pixel or two off
        // its computed place still counts.
        for (int i = x(paper, x) - 2; i <= x(paper, x) + 2; i++) {
            for (int j = y(paper, y) - 2; j <= y(paper, y) + 2; j++) {
                if (colour.test(bitmap.getPixel(i, j))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int x(Rect paper, float x) {
        // Scales drawing x onto the painted width. For example, with left 10 and width 800, x =
        // 200 gives 10 + 200 * 800 / 400 = 410.
        return Math.round(paper.left + x * paper.width() / 400f);
    }

    private static int y(Rect paper, float y) {
        // Scales y over 300 units. For example, with top 20 and height 600, y = 150 gives 20 + 150
        // * 600 / 300 = 320.
        return Math.round(paper.top + y * paper.height() / 300f);
    }
}
