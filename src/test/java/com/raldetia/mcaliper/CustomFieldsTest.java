package com.raldetia.mcaliper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raldetia.mcaliper.model.dto.CustomField;
import com.raldetia.mcaliper.view.activity.DrawingCustomFieldsActivity;
import com.raldetia.mcaliper.view.activity.DrawingMeasurementActivity;
import com.raldetia.standin.camera.BarcodeCamera;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/** The custom fields form before measuring (a tall screen, so every row is laid out). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BarcodeCamera.class, qualifiers = "h1200dp")
public class CustomFieldsTest {

    @Before
    public void setUp() throws Exception {
        App.startServer();
        App.server.setBusinessType(1, "COMMERCIAL");
    }

    @After
    public void tearDown() {
        App.stopServer();
    }

    @Test
    public void formTakesEveryKindOfValueAndKeepsThemForTheNextMeasurement() throws Exception {
        BarcodeCamera.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity preview = preview("Flange FL-100");
        Activity form = form(preview);
        choose(form, "Shift", "Morning");
        choose(form, "Variant", "Variant A");
        // The Batch row's scan button starts a scan; the barcode Ui.scan feeds in ends up in that
        // row's text field, as checked below.
        row(form, "Batch").findViewById(R.id.custom_field_string_scan_button).performClick();
        Ui.scan(form, "B-2024-07");
        type(form, "Part number", R.id.custom_field_integer_edit_text, "17");
        type(form, "Temperature", R.id.custom_field_fixed_point_edit_text, "21.5");
        assertEquals("B-2024-07", text(form, "Batch", R.id.custom_field_string_edit_text));
        form.findViewById(R.id.drawing_custom_fields_done_button).performClick();
        assertTrue(Ui.started(form, DrawingMeasurementActivity.class));

        // Pressing start again on the same preview opens a new form, which must show the values
        // entered in the last one.
        Activity next = form(preview);
        assertEquals("Morning", chosen(next, "Shift"));
        assertEquals("Variant A", chosen(next, "Variant"));
        assertEquals("B-2024-07", text(next, "Batch", R.id.custom_field_string_edit_text));
        assertEquals("17", text(next, "Part number", R.id.custom_field_integer_edit_text));
        assertEquals("21.5", text(next, "Temperature", R.id.custom_field_fixed_point_edit_text));
    }

    @Test
    public void missingMandatoryValueAndFiltersLeavingNoStepAreRefused() throws Exception {
        // Plate drawing 104 has a single step, and its dimensionsFilter ties it to value '4' of
        // field 2; with the choices made below, no step is left and the form refuses to go on.
        App.server.putDrawing(1, new JSONObject("{id: 104, name: 'Plate PL-400', measurementType: 'part', fileType: 'ZIP_FILE',"
                + " toolTypeId: 1, measurementUnit: {list: ['mm']}, partNumberAutoinc: false, jsonData: {transform: 'scale(1,1)',"
                + " measurementUnit: 'mm', angleMeasurementUnit: 'deg', elements: [{type: 'line', id: 'e1', beg_x: 0, beg_y: 0,"
                + " end_x: 100, end_y: 0}], steps: [{id: '104-1', stepNum: 1, type: 'Distance', label: 'Width', nominal: 100,"
                + " up_tol: 0.1, low_tol: -0.1, visualControl: false, measurementUnitType: 'dist', measurementUnit: 'mm',"
                + " toolTypeId: 1, dimensionsFilter: [{fieldId: 2, value: '4'}], text: {angle: 0, auxX: 50, auxY: 10},"
                + " drawElements: [{type: 'line', id: 'd1', beg_x: 0, beg_y: 5, end_x: 100, end_y: 5}]}]}}"));
        Activity form = form(preview("Plate PL-400"));
        // Nothing is chosen yet, so the mandatory check fails on Shift.
        form.findViewById(R.id.drawing_custom_fields_done_button).performClick();
        assertEquals("Shift is mandatory.", Ui.lastToast());

        choose(form, "Shift", "Night");
        choose(form, "Variant", "Variant B");
        form.findViewById(R.id.drawing_custom_fields_done_button).performClick();
        assertEquals(form.getString(R.string.err_no_steps_for_current_settings), Ui.lastToast());
        assertFalse(Ui.started(form, DrawingMeasurementActivity.class));
    }

    @Test
    public void bulkFormAsksThePartsCountAndOffersThePartNumberField() throws Exception {
        Activity form = form(preview("Bracket BR-200"));
        // The bracket drawing shows the form's bulk section, with Part number preselected in the
        // bulk part field spinner.
        assertEquals(View.VISIBLE, form.findViewById(R.id.drawing_custom_fields_bulk_view).getVisibility());
        Spinner partField = form.findViewById(R.id.bulk_part_custom_field_select);
        assertEquals("Part number", ((CustomField) partField.getSelectedItem()).getName());
        choose(form, "Shift", "Afternoon");
        // No parts count has been typed yet, so done is refused with the invalid count message.
        form.findViewById(R.id.drawing_custom_fields_done_button).performClick();
        assertEquals(form.getString(R.string.invalid_num_parts), Ui.lastToast());

        ((EditText) form.findViewById(R.id.bulk_number_of_parts)).setText("3");
        form.findViewById(R.id.drawing_custom_fields_done_button).performClick();
        Activity measuring = App.next(form);
        assertEquals(DrawingMeasurementActivity.class, measuring.getClass());
        // The typed count of 3 ends up on the app's wrapper of drawing 102, the bracket.
        assertEquals(3, MCaliperApplication.getDrawingWrapperById(null, 102).getNumParts());
    }

    @Test
    public void businessSettingClearsTheValuesBeforeTheNextMeasurement() throws Exception {
        App.server.getTeams().get(0).put("clearCustomFieldsBeforeMeasure", true);
        Activity preview = preview("Flange FL-100");
        Activity form = form(preview);
        choose(form, "Shift", "Morning");
        type(form, "Batch", R.id.custom_field_string_edit_text, "B-7");
        form.findViewById(R.id.drawing_custom_fields_done_button).performClick();
        assertTrue(Ui.started(form, DrawingMeasurementActivity.class));

        Activity next = form(preview);
        assertEquals("", text(next, "Batch", R.id.custom_field_string_edit_text));
        // A cleared choice falls back to the not-selected placeholder option.
        assertEquals(next.getString(R.string.spinner_not_selected), chosen(next, "Shift"));
    }

    /** Signs in and opens the drawing. */
    private static Activity preview(String drawing) throws Exception {
        // Each call launches the login screen and signs in anew.
        return Ui.openCard(App.signIn("operator@example.com", "secret"), drawing);
    }

    /** Presses start on the drawing and returns the custom fields form it opens. */
    private static Activity form(Activity preview) throws Exception {
        preview.findViewById(R.id.drawing_initial_start_button).performClick();
        Activity form = App.next(preview);
        assertEquals(DrawingCustomFieldsActivity.class, form.getClass());
        // The form is settled so its rows exist before row looks them up.
        Ui.settle();
        return form;
    }

    /** The form's row of the field with this name. */
    private static View row(Activity form, String field) {
        RecyclerView rows = form.findViewById(R.id.drawing_custom_fields_recycler_view);
        // Only laid-out children are searched, so a field outside the visible rows would not be
        // found.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (field.equals(((TextView) rows.getChildAt(i).findViewById(R.id.custom_field_name)).getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + field);
    }

    private static void type(Activity form, String field, int editId, String value) {
        ((EditText) row(form, field).findViewById(editId)).setText(value);
    }

    private static String text(Activity form, String field, int editId) {
        return ((EditText) row(form, field).findViewById(editId)).getText().toString();
    }

    private static void choose(Activity form, String field, String option) {
        Spinner spinner = row(form, field).findViewById(R.id.custom_field_single_choice_spinner);
        // Options are matched by name; the first match is selected and the looper settled before
        // returning.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((CustomField.SingleChoiceOption) spinner.getItemAtPosition(i)).getName().equals(option)) {
                spinner.setSelection(i);
                Ui.settle();
                return;
            }
        }
        throw new AssertionError("no option " + option + " in " + field);
    }

    private static String chosen(Activity form, String field) {
        Spinner spinner = row(form, field).findViewById(R.id.custom_field_single_choice_spinner);
        // The selected item is cast to the option type, so even the not-selected placeholder is
        // read as an option with a name.
        return ((CustomField.SingleChoiceOption) spinner.getSelectedItem()).getName();
    }
}
