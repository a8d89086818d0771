/*
 * Checks and collects the custom field values for one drawing before it is measured. The
 * constructor loads the drawing wrapper by the id in the extras and merges the application-wide
 * fields into it. It can clear their values and gives the view the list, leaving out the part
 * field for bulk measurements without auto increment. onSaveButtonClicked reads the part count and
 * values back from the view and stops at the first invalid input. It then writes the result into
 * the wrapper, persists it, and opens the measurement screen only when the drawing has steps. The
 * wrapper and the field list also survive recreation through the state Bundle.
 */
package com.raldetia.mcaliper.presenter;

import android.content.Context;
import android.os.Bundle;

import com.raldetia.mcaliper.MCaliperApplication;
import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.model.dto.CustomField;
import com.raldetia.mcaliper.model.dto.DrawingWrapper;
import com.raldetia.mcaliper.model.dto.MeasurementType;
import com.raldetia.mcaliper.settings.SettingsStorage;
import com.raldetia.mcaliper.settings.SettingsStorageFactory;
import com.raldetia.mcaliper.view.DrawingCustomFieldsView;
import com.raldetia.mcaliper.view.activity.DrawingMeasurementActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.MessageFormat;
import java.util.ArrayList;

public class DrawingCustomFieldsPresenterImpl implements DrawingCustomFieldsPresenter {
	private DrawingCustomFieldsView view;
	private DrawingWrapper drawingWrapper;
	private ArrayList<CustomField> customFields;
	private SettingsStorage settingsStorage;
	private String fieldIsMandatoryErrorMessage;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones read in onRestoreInstanceState.
		outState.putParcelable("SAVE_TAG_DRAWING_WRAPPER", drawingWrapper);
		outState.putParcelableArrayList("SAVE_TAG_CUSTOM_FIELDS", customFields);
	}

	@Override
	public void onRestoreInstanceState(Bundle inState) {
		// Only the wrapper and field list are replaced; the view, settings storage and error
		// message keep the values the constructor gave them.
		this.drawingWrapper = inState.getParcelable("SAVE_TAG_DRAWING_WRAPPER");
		this.customFields = inState.getParcelableArrayList("SAVE_TAG_CUSTOM_FIELDS");
	}

	/**
	 * Missing extras or a missing id throw. An id with no wrapper does not throw: it is only
	 * recorded to Crashlytics, and the view, settings storage and error message stay unset.
	 */
	public DrawingCustomFieldsPresenterImpl(DrawingCustomFieldsView view, Context context, Bundle extras) throws Exception {
		if (extras == null || !extras.containsKey("EXTRA_TAG_DRAWING_ID")) {
			throw new Exception("No drawing passed.");
		}

		drawingWrapper = MCaliperApplication.getDrawingWrapperById(settingsStorage, extras.getLong("EXTRA_TAG_DRAWING_ID"));
		if (drawingWrapper != null) {
			// The merged result may be null, which the clearing step below checks for.
			customFields = drawingWrapper.mergeCustomFields(MCaliperApplication.getCustomFields());
			// When the application asks for it, every field starts with a null value, so no values
			// carry over into this measurement.
			if (MCaliperApplication.shouldClearCustomFieldsBeforeMeasure() && customFields != null) {
				for (CustomField customField : customFields) {
					customField.setValue(null);
				}
			}
			this.view = view;
			settingsStorage = new SettingsStorageFactory(context).getSettingsStorage();
			this.fieldIsMandatoryErrorMessage = context.getString(R.string.err_field_is_mandatory);
			// The view gets either this same list or a filtered copy.
			view.setCustomFieldsAdapter(hidePartFieldIfNeeded(customFields));
		} else {
			FirebaseCrashlytics.getInstance().setCustomKey("EXTRA_TAG_DRAWING_ID", extras.getLong("EXTRA_TAG_DRAWING_ID"));
			FirebaseCrashlytics.getInstance().recordException(new Exception("drawingWrapper is null"));
		}
	}

	/**
	 * Only for a bulk measurement whose part number is not auto-incremented does this return a new
	 * list without the field equal to the wrapper's part field. For example, fields [Operator,
	 * Part, Batch] with Part as the part field become [Operator, Batch]. In every other case, and
	 * when there is no part field, the same list instance comes back.
	 */
	private ArrayList<CustomField> hidePartFieldIfNeeded(ArrayList<CustomField> customFields) {
		// hide the part field for bulk measurements without auto increment
		if (isBulkMeasurement() && !isAutoIncBulkMeasurement()) {
			CustomField partField = getPartCustomField();
			if (partField != null) {
				ArrayList<CustomField> res = new ArrayList<>();
				for (CustomField customField : customFields) {
					if (!partField.equals(customField)) {
						res.add(customField);
					}
				}
				return res;
			}
		}
		return customFields;
	}

	@Override
	public void onSaveButtonClicked() {
		// For a part measurement these stay 0 and null, and they are written into the wrapper as
		// such.
		int numParts = 0;
		CustomField partField = null;

		if (isBulkMeasurement()) {
			numParts = view.getNumParts();
			partField = view.getPartField();
			// A count of zero or less is rejected before any field is checked.
			if (numParts <= 0) {
				view.showMessage(R.string.invalid_num_parts);
				return;
			}
		}

		ArrayList<CustomField> customFields = view.getCustomFieldValuePairs();

		// Only the first mandatory field without a value is reported; its name fills the first
		// MessageFormat argument of the error text.
		for (CustomField customField : customFields) {
			if (customField.isMandatory() && !customField.hasValue()) {
				view.showMessage(MessageFormat.format(fieldIsMandatoryErrorMessage, customField.getName()));
				return;
			}
		}

		// include part field in the array if needed and clear its value
		if (isBulkMeasurement() && partField != null && !isAutoIncBulkMeasurement()) {
			customFields.add(partField);
			partField.setValue(null);
		}

		drawingWrapper.setCustomFields(customFields);
		drawingWrapper.setNumParts(numParts);
		drawingWrapper.setPartField(partField);

		// Values are persisted before the step check, so they are kept even when navigation is
		// refused below.
		view.persistCustomFields();

		if (drawingWrapper.hasNoSteps()) {
			view.showMessage(R.string.err_no_steps_for_current_settings);
		} else {
			Bundle extras = new Bundle();
			extras.putLong("EXTRA_TAG_DRAWING_ID", drawingWrapper.getDrawing().getId());
			view.navigateTo(DrawingMeasurementActivity.class, extras, true);
		}
	}

	@Override
	public boolean isBulkMeasurement() {
		// A null wrapper counts as not bulk.
		return drawingWrapper != null && (drawingWrapper.getDrawing().getMeasurementType() == MeasurementType.bulk);
	}

	public boolean isAutoIncBulkMeasurement() {
		// True implies isBulkMeasurement is also true.
		return drawingWrapper != null && (drawingWrapper.getDrawing().getMeasurementType() == MeasurementType.bulk) && drawingWrapper.isPartNumAutoInc();
	}

	@Override
	public CustomField getPartCustomField() {
		if (drawingWrapper != null)
			return drawingWrapper.getPartField();
		else
			return null;
	}

	@Override
	public ArrayList<CustomField> getIntegerCustomFields() {
		ArrayList<CustomField> result = new ArrayList<>();
		if (customFields != null) {
			for (CustomField cf : customFields) {
				if (cf.getType() == CustomField.Type.INTEGER)
					result.add(cf);
			}
		}
		return result;
	}
}
