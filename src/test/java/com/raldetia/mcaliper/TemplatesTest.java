/*
 * Tests the template grid after sign-in: thumbnail loading and caching, name ordering, search, and
 * pull to refresh with and without offline mode. Each test signs in against App.server, then uses
 * Ui's waits and settle to run the main looper and Ui.cardNames to read what the grid shows. pull
 * fakes a finger drag and reports the spinner's animation end by reflection. thumbnailsShown and
 * previewDownloads count, respectively, cards showing a bitmap and preview requests in the
 * server's log. settings reaches the same settings the app reads, which lets tests switch ordering
 * and offline mode.
 */
package com.raldetia.mcaliper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.raldetia.mcaliper.settings.SettingsStorage;
import com.raldetia.mcaliper.settings.SettingsStorageFactory;
import com.raldetia.mcaliper.view.activity.SelectTemplateActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;

/** The template grid with its thumbnails, the order setting, search by name and pull to refresh. */
@RunWith(RobolectricTestRunner.class)
public class TemplatesTest {

    @Before
    public void setUp() throws Exception {
        App.startServer();
    }

    @After
    public void tearDown() {
        App.stopServer();
    }

    @Test
    public void gridShowsThumbnailsDownloadedOnceThenFromTheCache() throws Exception {
        Activity grid = App.signIn("operator@example.com", "secret");
        // Names appear before thumbnails, so the test waits until all three cards show a bitmap.
        Ui.waitUntil("thumbnails", () -> thumbnailsShown(grid) == 3);
        assertEquals(Arrays.asList("Flange FL-100", "Bracket BR-200", "Shaft SH-300"), Ui.cardNames(grid));
        // One preview request per card.
        assertEquals(3, previewDownloads());

        // A second grid built directly rather than through sign-in; its thumbnails must appear
        // with no new requests, so the count stays at 3.
        Activity again = Robolectric.buildActivity(SelectTemplateActivity.class).setup().get();
        Ui.waitUntil("cached thumbnails", () -> thumbnailsShown(again) == 3);
        assertEquals(3, previewDownloads());
    }

    @Test
    public void orderSettingAndSearchByName() throws Exception {
        // Set before sign-in, so the first grid already sorts by name, putting Bracket ahead of
        // Flange.
        settings().setShouldOrderTemplatesByName(true);
        Activity grid = App.signIn("operator@example.com", "secret");
        Ui.settle();
        assertEquals(Arrays.asList("Bracket BR-200", "Flange FL-100", "Shaft SH-300"), Ui.cardNames(grid));

        Toolbar toolbar = grid.findViewById(R.id.select_template_toolbar);
        // Expanding the menu item creates its SearchView.
        toolbar.getMenu().findItem(R.id.select_template_search).expandActionView();
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.select_template_search).getActionView();
        // The upper-case query still matches Shaft SH-300, so matching ignores case. Passing false
        // filters on the text without submitting.
        search.setQuery("SHAFT", false);
        Ui.settle();
        assertEquals(Collections.singletonList("Shaft SH-300"), Ui.cardNames(grid));

        // A query that matches no name empties the grid and shows the no-data layout.
        search.setQuery("gear", false);
        Ui.settle();
        assertTrue(Ui.cardNames(grid).isEmpty());
        assertEquals(View.VISIBLE, grid.findViewById(R.id.select_template_no_data_layout).getVisibility());
    }

    @Test
    public void pullToRefreshDropsDeletedDrawingAndAsksToGoOnlineWhenOffline() throws Exception {
        Activity grid = App.signIn("operator@example.com", "secret");
        Ui.settle();
        // The deletion changes the grid only after a pull reloads it.
        App.server.deleteDrawing(103);
        pull(grid);
        Ui.waitUntil("refreshed grid", () -> Ui.cardNames(grid).size() == 2);
        assertEquals(Arrays.asList("Flange FL-100", "Bracket BR-200"), Ui.cardNames(grid));

        // In offline mode a pull does not reload. The grid keeps two cards and a dialog asks about
        // refreshing online.
        settings().setOfflineMode(true);
        App.server.deleteDrawing(102);
        pull(grid);
        Ui.settle();
        assertEquals(2, Ui.cardNames(grid).size());
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Ui.showsText(question.getWindow().getDecorView(), grid.getString(R.string.refresh_templates_in_offline_mode)));
        // Accepting switches offline mode off and runs the refresh, which drops drawing 102 and
        // leaves one card.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitUntil("refreshed grid", () -> Ui.cardNames(grid).size() == 1);
        assertFalse(settings().isOfflineMode());
    }

    private static SettingsStorage settings() {
        // A fresh storage on each call. The check after the dialog expects it to show the change
        // the app made.
        return new SettingsStorageFactory(RuntimeEnvironment.getApplication()).getSettingsStorage();
    }

    /**
     * Pulls the grid down as a finger does. The spinner starts the refresh when its animation ends,
     * which a drawn frame reports (View.onAnimationEnd); Robolectric draws no frames, so the test
     * reports it.
     */
    private static void pull(Activity grid) throws Exception {
        ViewGroup refresh = grid.findViewById(R.id.select_template_swipe_refresh_layout);
        // Starts 20 px from the top at mid-width and moves down 80% of the height. For a height of
        // 1000 the drag is 800 px.
        Ui.drag(refresh, refresh.getWidth() / 2f, 20, 0, refresh.getHeight() * 0.8f);
        // onAnimationEnd is protected on View, so reflection with setAccessible is needed to call
        // it.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < refresh.getChildCount(); i++) {
            // The spinner is an ImageView child of the refresh layout, so each ImageView child is
            // told its animation ended.
            if (refresh.getChildAt(i) instanceof ImageView) {
                animationEnd.invoke(refresh.getChildAt(i));
            }
        }
        Ui.settle();
    }

    private static int thumbnailsShown(Activity grid) {
        RecyclerView list = grid.findViewById(R.id.select_template_recycler_view);
        int shown = 0;
        // Only the RecyclerView's laid-out children are counted, so cards without a view are left
        // out.
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView image = list.getChildAt(i).findViewById(R.id.card_drawing_preview_image_view);
            // Only a BitmapDrawable holding a bitmap counts; any other drawable, or an empty one,
            // does not.
            if (image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null) {
                shown++;
            }
        }
        return shown;
    }

    private static long previewDownloads() {
        // Counts log entries that start with the preview path. The first grid in the thumbnail
        // test gives 3.
        return App.server.getRequestLog().stream().filter(r -> r.startsWith("GET /files/previews/")).count();
    }
}
