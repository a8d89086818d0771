/*
 * Shows a drawing's custom fields as an editable list and passes the entered values to a
 * presenter, which handles saving. onCreate sets up the toolbar and list first and builds the
 * presenter last. setCustomFieldsAdapter, a view callback, installs the list, and every row editor
 * writes each change straight into its CustomField, so the adapter's list always holds the current
 * form state. Bulk mode adds a part-count box and an optional spinner that picks one integer field
 * as the part field. String rows can launch a barcode scan with request code 100, and
 * onActivityResult writes the result into the row at the returned index.
 */
package com.raldetia.mcaliper.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raldetia.mcaliper.ActivityNavigator;
import com.raldetia.mcaliper.MCaliperApplication;
import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.model.dto.CustomField;
import com.raldetia.mcaliper.presenter.DrawingCustomFieldsPresenter;
import com.raldetia.mcaliper.presenter.DrawingCustomFieldsPresenterImpl;
import com.raldetia.mcaliper.view.DrawingCustomFieldsView;

import java.util.ArrayList;

import org.json.JSONException;

/***
 * 
 * Activity that makes possible that the users input the appropriate values
 * for the {@link com.raldetia.mcaliper.model.dto.CustomField} associated with
 * the drawing for which they are measuring. 
 * 
 */
public class DrawingCustomFieldsActivity extends BaseActivity implements DrawingCustomFieldsView {

	/**
	 * Built near the end of onCreate; the done button and the state save and restore all delegate
	 * to it.
	 */
	private DrawingCustomFieldsPresenter presenter;
	private View doneButton;
	private RecyclerView recyclerView;
	/**
	 * Looked up only in bulk mode, so it is null otherwise; getNumParts treats null as -1.
	 */
	private EditText numParts;
	/**
	 * Null unless bulk mode has at least one integer field, in which case getPartField returns
	 * null.
	 */
	private Spinner partFieldOptions;
	/**
	 * Created by setCustomFieldsAdapter; onActivityResult and getCustomFieldValuePairs dereference
	 * it, so that call has to have happened first.
	 */
	private CustomFieldsAdapter customFieldsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (perOwnerSettingsStorage!= null) {
        	// If the per-owner settings aren't initialized we leave
            setContentView(R.layout.activity_drawing_custom_fields);

            Toolbar toolbar = findViewById(R.id.drawing_custom_fields_toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            doneButton = findViewById(R.id.drawing_custom_fields_done_button);
            // The lambda reads presenter when clicked, so assigning presenter later in onCreate is
            // enough.
            doneButton.setOnClickListener(view -> presenter.onSaveButtonClicked());

            // setCustomFieldsAdapter uses recyclerView, so it is found and given its layout
            // manager before the presenter exists.
            recyclerView = findViewById(R.id.drawing_custom_fields_recycler_view);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

            try {
                // The bundle stored under EXTRA_TAG_BUNDLE goes to the presenter as is.
                presenter = new DrawingCustomFieldsPresenterImpl(this, getApplicationContext(), getIntent().getBundleExtra("EXTRA_TAG_BUNDLE"));
                // Bulk mode swaps the title and shows the part-count box; the field list itself is
                // unchanged.
                if (presenter.isBulkMeasurement()) {
                    ((TextView) findViewById(R.id.drawing_custom_fields_toolbar_title)).setText(R.string.bulk_measurement_title);
                    numParts = findViewById(R.id.bulk_number_of_parts);
                    findViewById(R.id.drawing_custom_fields_bulk_view).setVisibility(View.VISIBLE);

                    View partCustomFieldView = findViewById(R.id.bulk_part_custom_field_view);
                    // Only integer fields are offered as candidates for the part field.
                    ArrayList<CustomField> customFields = presenter.getIntegerCustomFields();

                    if (!customFields.isEmpty()) {
                        // Slot 0 gets a placeholder with id -1 so the spinner can show no choice;
                        // getPartField drops ids of 0 or less, turning that choice into null.
                        // ArrayAdapter labels each item with its toString.
                        customFields.add(0, new CustomField(-1, getString(R.string.spinner_not_selected_optional), true, CustomField.Type.INTEGER));
                        // The spinner is filled either way; this setting only decides whether its
                        // container is visible.
                        if (settingsStorage.showBulkPartFieldSelection())
                            partCustomFieldView.setVisibility(View.VISIBLE);

                        partFieldOptions = findViewById(R.id.bulk_part_custom_field_select);
                        partFieldOptions.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_selectable_list_item, customFields.toArray(new CustomField[customFields.size()])));
                        CustomField selectedField = presenter.getPartCustomField();
                        if (selectedField != null) {
                            // indexOf depends on CustomField equality, and the placeholder at 0
                            // shifts every real field down one position.
                            partFieldOptions.setSelection(customFields.indexOf(selectedField));
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while building the presenter or the bulk views ends the activity
                // instead of leaving it half set up.
                e.printStackTrace();
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a completed scan started by a row's scan button (request code 100) is handled, and
        // only when the extras carry both the row index and the scanned text.
        if (resultCode == RESULT_OK) {
            if (requestCode == 100) {
                Bundle bundle = data.getExtras();
                if (bundle.containsKey("IDX") && bundle.containsKey("BARCODE")) {
                    int index = bundle.getInt("IDX");
                    CustomField customField = customFieldsAdapter.getItem(index);
                    customField.setValue(bundle.getString("BARCODE"));
                    // The value is set on the model first, then every row is rebound so the row's
                    // EditText shows it.
                    customFieldsAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The presenter adds its own state to the same bundle as the activity's.
		presenter.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The presenter is restored before super, so it already holds its state when the framework
		// restores view state.
		presenter.onRestoreInstanceState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void navigateTo(final Class activityClass, final Bundle extras, boolean finish) {
		new ActivityNavigator(this, activityClass)
				.putExtras(extras)
				.setFinish(finish)
				.navigate();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, enabled in onCreate, acts like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
	public void setCustomFieldsAdapter(ArrayList<CustomField> customFields) {
        // Replaces any earlier adapter. The adapter keeps the list it is given rather than a copy,
        // so edits land in the caller's CustomField objects.
        customFieldsAdapter = new CustomFieldsAdapter(customFields);
		recyclerView.setAdapter(customFieldsAdapter);
	}

	@Override
	public ArrayList<CustomField> getCustomFieldValuePairs() {
		// Returns the adapter's live list, which already holds what the user typed because every
		// row writes to its CustomField on each change.
		return customFieldsAdapter.getCustomFieldValuePairs();
	}

	public void showMessage(final String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	public void showMessage(final int stringResourceID) {
		Toast.makeText(this, stringResourceID, Toast.LENGTH_LONG).show();
	}

	@Override
	public int getNumParts() {
		// -1 means no usable count. For example, "12" gives 12, while an empty box, "abc", or
		// "99999999999" (too large for int, so parseInt throws) all give -1.
		if (numParts == null) return -1;
		String value = numParts.getText().toString();
		try {
			return value.length() > 0 ? Integer.parseInt(value) : -1;
		} catch (Exception e) {
			return -1;
		}
	}

	@Override
	public CustomField getPartField() {
		if (partFieldOptions != null) {
			// The items are the CustomField objects given to the ArrayAdapter in onCreate.
			CustomField field =  (CustomField) partFieldOptions.getSelectedItem();
			// An id of 0 or less, including the -1 placeholder, means no part field is chosen.
			if (field != null && field.getId() > 0)
				return field;
		}
		return null;
	}

	@Override
	public void persistCustomFields() {
		try {
			// Exceptions are printed and not passed on to the caller.
			MCaliperApplication.saveCustomFieldValues(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Base for every row type; each row layout needs a custom_field_name view for the shared
     * label.
     */
    private abstract class CustomFieldsViewHolder extends RecyclerView.ViewHolder {

        TextView nameTextView;

        CustomFieldsViewHolder(View itemView) {
            super(itemView);
            nameTextView = itemView.findViewById(R.id.custom_field_name);
        }
    }

    private class IntegerViewHolder extends CustomFieldsViewHolder {

        EditText integerEditText;

        IntegerViewHolder(View itemView) {
            super(itemView);
            this.integerEditText = (EditText) itemView.findViewById(R.id.custom_field_integer_edit_text);
        }

        /**
         * Sets the soft keyboard's action key: next moves to the following row, done closes the
         * keyboard on the last editable row.
         */
        public void forceIMEAction(int imeAction) {
            integerEditText.setImeOptions(imeAction);
        }
    }

    private class FixedPointViewHolder extends CustomFieldsViewHolder {

        EditText fixedPointEditText;

        FixedPointViewHolder(View itemView) {
            super(itemView);
            this.fixedPointEditText = (EditText) itemView.findViewById(R.id.custom_field_fixed_point_edit_text);
        }

        public void forceIMEAction(int imeAction) {
            fixedPointEditText.setImeOptions(imeAction);
        }
    }

    private class StringViewHolder extends CustomFieldsViewHolder {

        EditText stringEditText;
        ImageView scanButton;

        StringViewHolder(View itemView) {
            super(itemView);
            this.stringEditText = (EditText) itemView.findViewById(R.id.custom_field_string_edit_text);
            this.scanButton = (ImageView) itemView.findViewById(R.id.custom_field_string_scan_button);
        }

        public void forceIMEAction(int imeAction) {
            stringEditText.setImeOptions(imeAction);
        }
    }

    private class SingleChoiceViewHolder extends CustomFieldsViewHolder {

        Spinner optionsSpinner;

        SingleChoiceViewHolder(View itemView) {
            super(itemView);
            this.optionsSpinner = (Spinner) itemView.findViewById(R.id.custom_field_single_choice_spinner);
        }

        /**
         * Picks the first option whose id, as text, matches value; with no match, the spinner keeps its
         * current selection.
         */
        public void setSelection(String value) {
            for (int i = 0; i < optionsSpinner.getAdapter().getCount(); i++) {
                if (String.valueOf(optionsSpinner.getAdapter().getItemId(i)).equals(value)) {
                    optionsSpinner.setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * Maps each CustomField to a row by its type. View types are the Type's int form, which
     * onCreateViewHolder turns back with getByInt.
     */
    private class CustomFieldsAdapter extends RecyclerView.Adapter<CustomFieldsViewHolder> {

        private ArrayList<CustomField> customFields;

        private CustomFieldsAdapter(ArrayList<CustomField> customFields) {
            super();
            this.customFields = customFields;
        }

        public CustomField getItem(int index) {
            return customFields.get(index);
        }

        public ArrayList<CustomField> getCustomFieldValuePairs() { return customFields; }

        @Override
        public CustomFieldsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            CustomFieldsViewHolder customFieldViewHolder = null;

            // viewType is whatever getItemViewType returned for a row of this kind.
            switch (CustomField.Type.getByInt(viewType)) {
                case INTEGER:
                    final IntegerViewHolder integerViewHolder = new IntegerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_field_integer, parent, false));
                    customFieldViewHolder = integerViewHolder;
                    // The watcher is attached once per holder and looks up the position on every
                    // change, so a recycled holder writes into the field it is bound to now.
                    integerViewHolder.integerEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                            customFields.get(integerViewHolder.getAdapterPosition()).setValue(charSequence.toString());
                        }

                        @Override
                        public void afterTextChanged(Editable editable) { }
                    });
                    break;
                case FIXED_POINT:
                    final FixedPointViewHolder fixedPointViewHolder = new FixedPointViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_field_fixed_point, parent, false));
                    customFieldViewHolder = fixedPointViewHolder;
                    fixedPointViewHolder.fixedPointEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                            customFields.get(fixedPointViewHolder.getAdapterPosition()).setValue(charSequence.toString());
                        }

                        @Override
                        public void afterTextChanged(Editable editable) { }
                    });
                    break;
                case STRING:
                    final StringViewHolder stringViewHolder = new StringViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_field_string, parent, false));
                    customFieldViewHolder = stringViewHolder;
                    // The row index travels with the scan request so the result can be routed
                    // back; request code 100 is the value onActivityResult checks.
                    stringViewHolder.scanButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("idx", stringViewHolder.getAdapterPosition());
                                ActivityNavigator navigator = new ActivityNavigator(DrawingCustomFieldsActivity.this, BarcodeScanActivity.class)
                                        .setFinish(false)
                                        .putExtras(bundle)
                                        .setRequestCode(100);
                                navigator.navigate();
                        }
                    });
                    stringViewHolder.stringEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                            // Same pattern as the integer row: each keystroke updates the bound
                            // field's value.
                            customFields.get(stringViewHolder.getAdapterPosition()).setValue(charSequence.toString());
                        }

                        @Override
                        public void afterTextChanged(Editable editable) { }
                    });
                    break;
                case SINGLE_CHOICE:
                    // No listener is added here; single-choice rows get theirs in
                    // onBindViewHolder, because it needs the bound field's option list.
                    customFieldViewHolder = new SingleChoiceViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_field_single_choice, parent, false));
                    break;
            }

            return customFieldViewHolder;
        }

        @Override
        public void onBindViewHolder(final CustomFieldsViewHolder holder, int position) {

            final CustomField customField = customFields.get(position);

            CustomField nextCustomField = null;

            // For example, with rows [INTEGER, STRING, SINGLE_CHOICE], row 0 sees STRING next and
            // gets the next key. Row 1's follower is dropped, so it gets done, and row 2 is last.
            if (position < customFields.size() - 1) {
                nextCustomField = customFields.get(position + 1);
            }

            // A following SINGLE_CHOICE field doesn't count as "next" for the keyboard action
            if (nextCustomField != null && nextCustomField.getType() == CustomField.Type.SINGLE_CHOICE) {
                nextCustomField = null;
            }

            // Set custom field name common to all view types
            holder.nameTextView.setText(customField.getName());

            switch (customField.getType()) {
                case INTEGER:
                    IntegerViewHolder integerViewHolder = (IntegerViewHolder) holder;
                    if (nextCustomField != null)
                        integerViewHolder.forceIMEAction(EditorInfo.IME_ACTION_NEXT);
                    else
                        integerViewHolder.forceIMEAction(EditorInfo.IME_ACTION_DONE);
                    integerViewHolder.integerEditText.setHint(customField.getName());
                    // setText fires the watcher added in onCreateViewHolder, which writes the same
                    // value back into this field.
                    integerViewHolder.integerEditText.setText(customField.getValue());
                    break;
                case SINGLE_CHOICE:
                    final SingleChoiceViewHolder singleChoiceViewHolder = (SingleChoiceViewHolder) holder;
                    final ArrayList<CustomField.SingleChoiceOption> singleChoiceOptions = customField.getSingleChoiceOptions();

                    // The -1 "not selected" option is added to the field's own list; the id check
                    // stops a second copy when the row is bound again.
                    if (!singleChoiceOptions.isEmpty() && singleChoiceOptions.get(0).getId() != -1)
                        singleChoiceOptions.add(0, new CustomField.SingleChoiceOption(-1, getString(R.string.spinner_not_selected)));

                    // A new spinner adapter is built on every bind over that same list, so
                    // positions in the listener index both the spinner and singleChoiceOptions.
                    final SingleChoiceFieldsAdapter customFieldsAdapter = new SingleChoiceFieldsAdapter(singleChoiceOptions);
                    singleChoiceViewHolder.optionsSpinner.setAdapter(customFieldsAdapter);
                    singleChoiceViewHolder.optionsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                            // Stores the option id as text; option id 7 gives "7", and the
                            // placeholder gives "-1".
                            CustomField.SingleChoiceOption singleChoiceOption = singleChoiceOptions.get(position);
                            customFields.get(singleChoiceViewHolder.getAdapterPosition())
                                    .setValue(String.valueOf(singleChoiceOption.getId()));
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) { }
                    });
                    // Restores the saved choice by matching the stored text against option ids. A
                    // value with no match, such as null, leaves the spinner where it is.
                    singleChoiceViewHolder.setSelection(customField.getValue());
                    break;
                case STRING:
                    final StringViewHolder stringViewHolder = (StringViewHolder) holder;
                    if (nextCustomField != null)
                        stringViewHolder.forceIMEAction(EditorInfo.IME_ACTION_NEXT);
                    else
                        stringViewHolder.forceIMEAction(EditorInfo.IME_ACTION_DONE);
                    stringViewHolder.stringEditText.setHint(customField.getName());
                    stringViewHolder.stringEditText.setText(customField.getValue());
                    break;
                case FIXED_POINT:
                    FixedPointViewHolder fixedPointViewHolder = (FixedPointViewHolder) holder;
                    fixedPointViewHolder.fixedPointEditText.setHint(customField.getName());
                    if (nextCustomField != null)
                        fixedPointViewHolder.forceIMEAction(EditorInfo.IME_ACTION_NEXT);
                    else
                        fixedPointViewHolder.forceIMEAction(EditorInfo.IME_ACTION_DONE);
                    // As with the other text rows, this setText also runs through the watcher and
                    // writes the same value back.
                    fixedPointViewHolder.fixedPointEditText.setText(customField.getValue());
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return customFields.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Rows of the same type share a view type, so RecyclerView only recycles a holder into
            // a row whose cast in onBindViewHolder will fit.
            return customFields.get(position).getType().toInt();
        }

        @Override
        public long getItemId(int position) {
            return customFields.get(position).getId();
        }

        /**
         * Spinner adapter for one field's options. Item ids are option ids, which
         * SingleChoiceViewHolder.setSelection compares as text against the stored value.
         */
        private class SingleChoiceFieldsAdapter extends BaseAdapter {

            private ArrayList<CustomField.SingleChoiceOption> singleChoiceOptions;

            SingleChoiceFieldsAdapter(ArrayList<CustomField.SingleChoiceOption> singleChoiceOptions) {
                super();
                this.singleChoiceOptions = singleChoiceOptions;
            }

            @Override
            public int getCount() {
                return singleChoiceOptions.size();
            }

            @Override
            public CustomField.SingleChoiceOption getItem(int position) {
                return singleChoiceOptions.get(position);
            }

            @Override
            public long getItemId(int position) {
                return singleChoiceOptions.get(position).getId();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row is inflated on every call. The drop-down list uses this same view,
                // because BaseAdapter's getDropDownView defaults to getView.
                TextView textView = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_single_choice_option, parent, false);
                textView.setText(getItem(position).getName());
                return textView;
            }
        }
    }
}
