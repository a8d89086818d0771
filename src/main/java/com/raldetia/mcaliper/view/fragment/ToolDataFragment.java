/*
 * Collects the descriptive data of one measuring tool as a wizard step: the tool's unit, model,
 * name, serial number, per-unit precision and range, and two calibration dates. initTool receives
 * the tool type, manufacturer and accessory picked earlier. onCreateView binds the widgets, and
 * onActivityCreated attaches listeners that copy every edit into plain fields and then refresh the
 * options menu. Those fields, not the widgets, hold the state: completed() and validateNext()
 * judge them, and onSaveToBundle/restoreFromBundle persist them. onViewStateRestored writes them
 * back into the widgets, or clears them when initTool saw a different tool type or manufacturer.
 * Once the step is complete, storeInto fills a Tool and getRangePrecisionMap builds the per-unit
 * precision and range map.
 */
package com.raldetia.mcaliper.view.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raldetia.caliperdriver.MeasurementUnit;
import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.model.dto.Connectivity;
import com.raldetia.mcaliper.model.dto.SupportedAccessory;
import com.raldetia.mcaliper.model.dto.SupportedManufacturer;
import com.raldetia.mcaliper.model.dto.SupportedProduct;
import com.raldetia.mcaliper.model.dto.Tool;
import com.raldetia.mcaliper.model.dto.ToolPrecisionRange;
import com.raldetia.mcaliper.model.dto.ToolType;
import com.raldetia.mcaliper.util.Is;
import com.raldetia.mcaliper.view.custom.NoFilterAdapter;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

/**
 * initTool is expected before the view is created: onCreateView reads manufacturer, toolType and
 * accessory for the breadcrumbs, and onActivityCreated wires the model and unit dropdowns only
 * when manufacturer is already set.
 */
public class ToolDataFragment extends ToolWizardFragment {

    /**
     * Bundle keys shared by onSaveToBundle and restoreFromBundle; each key must map to the same
     * field in both methods or a restore silently loses that value.
     */
    private static final String SAVE_TAG_TOOL_TYPE="ToolDataFragment.SAVE_TAG_TOOL_TYPE";
    private static final String SAVE_SAVE_TAG_MANUFACTURER="ToolDataFragment.SAVE_SAVE_TAG_MANUFACTURER";
    private static final String SAVE_SAVE_TAG_ACCESSORY="ToolDataFragment.SAVE_SAVE_TAG_ACCESSORY";
    private static final String SAVE_SAVE_TAG_MEASUREMENT_UNIT="ToolDataFragment.SAVE_SAVE_TAG_MEASUREMENT_UNIT";

    private static final String SAVE_TAG_MODEL="ToolDataFragment.SAVE_TAG_MODEL";
    private static final String SAVE_TAG_SERIAL_NUMBER="ToolDataFragment.SAVE_TAG_SERIAL_NUMBER";
    private static final String SAVE_TAG_NAME="ToolDataFragment.SAVE_TAG_NAME";
    private static final String SAVE_TAG_PRECISION_MM="ToolDataFragment.SAVE_TAG_PRECISION_MM";
    private static final String SAVE_TAG_RANGE_MM="ToolDataFragment.SAVE_TAG_RANGE_MM";
    private static final String SAVE_TAG_PRECISION_INCH="ToolDataFragment.SAVE_TAG_PRECISION_INCH";
    private static final String SAVE_TAG_RANGE_INCH="ToolDataFragment.SAVE_TAG_RANGE_INCH";
    private static final String SAVE_TAG_CALIBRATION_DATE="ToolDataFragment.SAVE_TAG_CALIBRATION_DATE";
    private static final String SAVE_TAG_NEXT_CALIBRATION_DATE="ToolDataFragment.SAVE_TAG_NEXT_CALIBRATION_DATE";


    private ToolType toolType;
    private SupportedManufacturer manufacturer;
    private SupportedAccessory accessory;
    private String model;
    private MeasurementUnit selectedUnit;
    private String name;
    private String serialNumber;
    /**
     * Precision strings hold a Precision code ("1" to "5"), not the text shown in the dropdown.
     * Range strings hold raw user text, which completed() requires to parse as an int above 0.
     */
    private String precisionMm;
    private String rangeMm;
    private String precisionInch;
    private String rangeInch;
    /**
     * Each date is local midnight of the picked day. Null means not chosen yet, and onSaveToBundle
     * writes null as 0.
     */
    private Date calibrationDate=null;
    private Date nextCalibrationDate=null;

    private AutoCompleteTextView unitsDropdown;
    private TextInputEditText nameEdt;
    private AutoCompleteTextView modelDropdown;
    private TextInputEditText serialNumberEdt;
    private TextInputEditText rangeMmEdt;
    private TextInputEditText rangeInchEdt;
    private AutoCompleteTextView precisionMmDropdown;
    private AutoCompleteTextView precisionInchDropdown;
    private TextView calibration;
    private TextView calibrationNext;

    /**
     * Set by initTool when the tool type or manufacturer changes. The next onViewStateRestored
     * then empties the dependent inputs instead of refilling them, and resets this flag.
     */
    private boolean clearDataOnRestore=false;

    private TextInputLayout serialNumberLayout;
    private TextInputLayout precisionMmLayout;
    private TextInputLayout precisionInchLayout;
    private TextInputLayout rangeMmLayout;
    private TextInputLayout rangeInchLayout;
    private TextInputLayout nameLayout;
    private TextInputLayout modelLayout;
    private TextInputLayout measurementUnitLayout;
    private TextInputLayout calibrationDateLayout;
    private TextInputLayout nextCalibrationDateLayout;

    /**
     * Pairs a stored precision code with its display text. toString returns the display text, so a
     * dropdown showing "0.01" still lets the code "2" be kept.
     */
    private static class Precision{
        private String precision;
        private String uiPrecision;

        Precision(String precision, String uiPrecision){
            this.precision=precision;
            this.uiPrecision=uiPrecision;
        }

        @Override
        public String toString(){
            return uiPrecision;
        }

        public String getPrecision() {
            return precision;
        }

        @Override
        public boolean equals(Object obj) {
            // Only the codes are compared, so a probe such as new Precision(code, null) finds the
            // matching entry. A probe whose code is null compares as entry.precision.equals(null),
            // which is false, so indexOf returns -1 instead of throwing.
            if(obj instanceof Precision){
                    return ((Precision)obj).precision.equals(this.precision);
            }
            return super.equals(obj);
        }
    }

    /**
     * Static list shared by every instance and by both precision dropdowns. Dropdown positions
     * index straight into it, so the order of the entries here is the order in which they are
     * shown.
     */
    private static ArrayList precisions=new ArrayList();
    static {
        // Code n stands for n decimal digits: code 3 is displayed as 0.001.
        precisions.add(new Precision("1","0.1"));
        precisions.add(new Precision("2","0.01"));
        precisions.add(new Precision("3","0.001"));
        precisions.add(new Precision("4","0.0001"));
        precisions.add(new Precision("5","0.00001"));
    }

    public static ToolDataFragment newInstance(){
        return new ToolDataFragment();
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; all
     * setup happens through initTool and the lifecycle methods.
     */
    public ToolDataFragment(){
    }

    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.tool_data_fragment, container, false);
        TextView breadCrumbs=v.findViewById(R.id.breadcrumbs);
        String manu = "";
        // The breadcrumb line is filled only when all three selections are present. Otherwise it
        // keeps its layout text.
        if(manufacturer!=null && toolType!=null && accessory!=null){
            // An unknown manufacturer is shown by the alternative name returned by getOtherName
            // instead of getName.
            if(!manufacturer.isUnknown()){
                manu=manufacturer.getName();
            } else{
                manu=manufacturer.getOtherName();
            }
            breadCrumbs.setText(toolType.getName()+" \u00BB "+manu+" \u00BB "+accessory.getName());
            // The extra notice is shown only for the combination of an unknown manufacturer and a
            // bluetooth accessory.
            if(manufacturer.isUnknown() && accessory.getConnectivity()== Connectivity.bluetooth){
                TextView tv=v.findViewById(R.id.unknown_tool_ble_text);
                tv.setVisibility(View.VISIBLE);
            }
        }
        // These references stay null until onCreateView runs, which is why
        // updatePrecisionRangeLayouts, validateNext and onViewStateRestored check them before use.
        unitsDropdown=(AutoCompleteTextView)v.findViewById(R.id.tool_units);
        modelDropdown=(AutoCompleteTextView)v.findViewById(R.id.tool_model);
        calibration=(TextView)v.findViewById(R.id.calibration_date);
        calibrationNext=(TextView)v.findViewById(R.id.next_calibration);
        serialNumberEdt=(TextInputEditText)v.findViewById(R.id.serial_number);
        rangeMmEdt=(TextInputEditText)v.findViewById(R.id.range_mm);
        rangeInchEdt=(TextInputEditText)v.findViewById(R.id.range_inch);
        precisionMmDropdown=(AutoCompleteTextView)v.findViewById(R.id.precision_mm);
        precisionInchDropdown=(AutoCompleteTextView)v.findViewById(R.id.precision_inch);
        nameEdt=(TextInputEditText)v.findViewById(R.id.tool_name);

        precisionMmLayout=v.findViewById(R.id.precision_mm_layout);
        precisionInchLayout=v.findViewById(R.id.precision_inch_layout);
        rangeMmLayout=v.findViewById(R.id.range_mm_layout);
        rangeInchLayout=v.findViewById(R.id.range_inch_layout);
        nameLayout=v.findViewById(R.id.name_layout);
        serialNumberLayout=v.findViewById(R.id.serial_number_layout);
        modelLayout=v.findViewById(R.id.model_layout);
        measurementUnitLayout=v.findViewById(R.id.measurement_unit_layout);
        calibrationDateLayout=v.findViewById(R.id.calibration_date_layout);
        nextCalibrationDateLayout=v.findViewById(R.id.next_calibration_date_layout);
        return v;
    }

    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This one list backs the units dropdown, is read by the unit click listener and is
        // refilled in place by setupUnits. Dropdown positions therefore always index its current
        // contents.
        final ArrayList units=new ArrayList();

        nameEdt.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            public void afterTextChanged(Editable editable) {
                nameLayout.setError(null);
                name=editable.toString();
                // Every watcher stores the new text and then asks the activity to rebuild its
                // options menu, so the menu reflects the changed state after each keystroke.
                getActivity().invalidateOptionsMenu();
            }
        });
        // Without a manufacturer there is no product list, so neither the model dropdown nor the
        // units dropdown gets an adapter or listeners.
        if(manufacturer!=null) {
            final ArrayAdapter modelAdapter = new ArrayAdapter(getContext(),
                    R.layout.dropdown_menu_popup_item, manufacturer.getProducts(toolType));
            modelDropdown.setAdapter(modelAdapter);
            modelDropdown.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    // Reacts to a hardware Enter key or the IME Done action, which covers a model
                    // typed by hand rather than picked from the list.
                    if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                            || (i == EditorInfo.IME_ACTION_DONE)) {
                        // Looks for a product whose name exactly equals the typed model, which the
                        // model watcher keeps current. If none matches, product stays null and
                        // setupUnits falls back to every unit of the tool type.
                        Iterator<SupportedProduct> iter=manufacturer.getProducts(toolType).iterator();
                        SupportedProduct product=null;
                        while(iter.hasNext()){
                            SupportedProduct p=iter.next();
                            if(p.getName().equals(model)){
                                product=p;
                                break;
                            }
                        }
                        setupUnits(product, units);
                        // Returning false leaves the key or IME action to the default handling, so
                        // the keyboard still behaves normally.
                        return false;
                    }
                    return false;
                }
            });
            modelDropdown.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    modelLayout.setError(null);
                    model=editable.toString();
                    getActivity().invalidateOptionsMenu();
                }
            });

            modelDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView adapterView, View view, int i, long l) {
                    modelLayout.setError(null);
                    // The picked product comes from the adapter position. The dropdown also writes
                    // the product text into the field, so the watcher above updates model.
                    SupportedProduct product = (SupportedProduct) modelAdapter.getItem(i);
                    setupUnits(product, units);
                    getActivity().invalidateOptionsMenu();
                }
            });

            // Starts with every unit the tool type offers. A later product choice narrows this
            // list through setupUnits.
            if (toolType != null) {
                toolType.initUnits(units);
            }

            final NoFilterAdapter unitsAdapter = new NoFilterAdapter(getContext(),
                    R.layout.dropdown_menu_popup_item, units);
            unitsDropdown.setAdapter(unitsAdapter);
            unitsDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView adapterView, View view, int i, long l) {
                    measurementUnitLayout.setError(null);
                    // The position is looked up in the shared units list, which setupUnits may
                    // have filtered to the chosen product's units.
                    selectedUnit = (MeasurementUnit) units.get(i);
                    // Choosing a unit shows or hides the mm and inch precision/range inputs and
                    // fills in the tool type's default precisions.
                    updatePrecisionRangeLayouts();
                    getActivity().invalidateOptionsMenu();
                }
            });
        }
        calibration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MaterialDatePicker.Builder<Long> builder=MaterialDatePicker.Builder.datePicker();
                // Preselects today, or the stored local date converted to UTC midnight. Without
                // that conversion, zones behind UTC would preselect the previous day.
                builder.setSelection(calibrationDate==null ? System.currentTimeMillis() :toUtcMillis(calibrationDate));
                final MaterialDatePicker datePicker =
                        builder.build();
                datePicker .addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener<Long>() {
                    @Override
                    public void onPositiveButtonClick(Long aLong) {
                        calibrationDateLayout.setError(null);
                        // The picker reports the chosen day as UTC midnight. toLocalDate turns it
                        // into local midnight of the same calendar day before it is stored and
                        // formatted.
                        calibrationDate = toLocalDate(aLong);
                        calibration.setText(DateFormat.getDateInstance().format(calibrationDate));
                        getActivity().invalidateOptionsMenu();
                    }
                });
                datePicker.show(getFragmentManager(), "");
            }
        });
        calibrationNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MaterialDatePicker.Builder<Long> builder = MaterialDatePicker.Builder.datePicker();
                // Works the same way as the calibration date picker, but for the next calibration
                // date.
                builder.setSelection(nextCalibrationDate==null ? System.currentTimeMillis() : toUtcMillis(nextCalibrationDate));
                final MaterialDatePicker datePicker =
                        builder.build();
                datePicker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener<Long>() {
                    @Override
                    public void onPositiveButtonClick(Long aLong) {
                        nextCalibrationDateLayout.setError(null);
                        nextCalibrationDate = toLocalDate(aLong);
                        calibrationNext.setText(DateFormat.getDateInstance().format(nextCalibrationDate));
                        getActivity().invalidateOptionsMenu();
                    }
                });
                datePicker.show(getFragmentManager(), "");
            }
        });
        serialNumberEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                serialNumberLayout.setError(null);
                serialNumber=editable.toString();
                getActivity().invalidateOptionsMenu();
            }
        });
        rangeMmEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                rangeMmLayout.setError(null);
                rangeMm=editable.toString();
                getActivity().invalidateOptionsMenu();
            }
        });
        rangeInchEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                rangeInchLayout.setError(null);
                rangeInch=editable.toString();
                getActivity().invalidateOptionsMenu();
            }
        });
        // Both precision dropdowns show the same static list, each through its own adapter, so
        // their positions map to the same Precision entries.
        NoFilterAdapter adapter=new NoFilterAdapter(getContext(), R.layout.dropdown_menu_popup_item, precisions);
        precisionMmDropdown.setAdapter(adapter);
        precisionMmDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int i, long l) {
                precisionMmLayout.setError(null);
                Precision p=(Precision)precisions.get(i);
                // Stores the code, not the display text: picking "0.001" stores "3".
                precisionMm=p.getPrecision();
                getActivity().invalidateOptionsMenu();
            }
        });
        adapter=new NoFilterAdapter(getContext(), R.layout.dropdown_menu_popup_item, precisions);
        precisionInchDropdown.setAdapter(adapter);
        precisionInchDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int i, long l) {
                precisionInchLayout.setError(null);
                Precision p=(Precision)precisions.get(i);
                precisionInch=p.getPrecision();
                getActivity().invalidateOptionsMenu();
            }
        });
    }

    /**
     * Copies the year, month and day as seen in UTC onto a cleared local calendar. For example,
     * UTC midnight of a day read directly in a UTC-5 zone falls on the previous evening, while
     * this result is local midnight of the intended day.
     */
    private static Date toLocalDate(long utcMillis){
        Calendar utc=Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(utcMillis);
        Calendar local=Calendar.getInstance();
        local.clear();
        local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
        return local.getTime();
    }

    /**
     * Inverse of toLocalDate: takes the local calendar day of the date and returns midnight of
     * that day in UTC, the form the date picker expects for its selection.
     */
    private static long toUtcMillis(Date localDate){
        Calendar local=Calendar.getInstance();
        local.setTime(localDate);
        Calendar utc=Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
        return utc.getTimeInMillis();
    }

    /**
     * Does nothing while no unit is selected. For each unit, it shows that unit's precision and
     * range inputs if the selected unit allows it and hides them otherwise.
     */
    private void updatePrecisionRangeLayouts(){
        if(selectedUnit!=null){
            if(precisionInchDropdown!=null && precisionMmDropdown!=null && rangeInchLayout!=null && rangeMmLayout!=null){
                if(selectedUnit.allows(MeasurementUnit.MM)){
                    // Replaces any precision chosen before with the tool type's default for mm,
                    // including one restored from a bundle.
                    setPrecisionMm(toolType.getPrecisionMm());
                    precisionMmLayout.setError(null);
                    precisionMmLayout.setVisibility(View.VISIBLE);
                    rangeMmLayout.setVisibility(View.VISIBLE);
                } else{
                    precisionMmLayout.setVisibility(View.GONE);
                    rangeMmLayout.setVisibility(View.GONE);
                }
                if(selectedUnit.allows(MeasurementUnit.INCH)){
                    setPrecisionInch(toolType.getPrecisionInch());
                    precisionInchLayout.setError(null);
                    precisionInchLayout.setVisibility(View.VISIBLE);
                    rangeInchLayout.setVisibility(View.VISIBLE);
                } else{
                    precisionInchLayout.setVisibility(View.GONE);
                    rangeInchLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Refills the shared units list in place and gives the units dropdown a new adapter over it. A
     * null product restores the tool type's full unit list.
     */
    private void setupUnits(SupportedProduct product, ArrayList units){
        if(product!=null) {
            if(selectedUnit!=null) {
                // A selected unit that the product's unit does not allow is dropped, and the unit
                // text is cleared so the user has to choose again.
                if (!product.getMeasurementUnit().allows(selectedUnit)) {
                    selectedUnit=null;
                    unitsDropdown.setText(null);
                    updatePrecisionRangeLayouts();
                }
            }
            if(toolType!=null){
                // Builds the full list of the tool type's units first, then copies into the shared
                // list only those allowed by the product's measurement unit.
                ArrayList items=new ArrayList();
                toolType.initUnits(items);
                units.clear();
                for(int i=0;i<items.size();i++){
                    MeasurementUnit unit=(MeasurementUnit) items.get(i);
                    if(product.getMeasurementUnit().allows(unit)){
                        units.add(unit);
                    }
                }
            }
        } else if(toolType!=null){
            toolType.initUnits(units);
        }
        if(toolType!=null) {
            // A new adapter is installed so the dropdown shows the changed contents of the list.
            final NoFilterAdapter unitsAdapter = new NoFilterAdapter(getContext(),
                    R.layout.dropdown_menu_popup_item, units);
            unitsDropdown.setAdapter(unitsAdapter);
        }
    }

    /**
     * Converts the default int precision to its code string and shows the matching display text.
     * For example, 2 becomes "2" and shows "0.01". A value with no entry, such as 6, is still
     * stored, but the dropdown text is left unchanged.
     */
    private void setPrecisionMm(ToolPrecisionRange m){
        precisionMm=String.valueOf(m.getPrecision());
        int indx=precisions.indexOf(new Precision(precisionMm, null));
        if(indx>=0){
            String precision=((Precision)precisions.get(indx)).toString();
            precisionMmDropdown.setText(precision);
        }
    }

    /**
     * Inch counterpart of setPrecisionMm, with the same lookup and the same behaviour when no
     * entry matches.
     */
    private void setPrecisionInch(ToolPrecisionRange m){
        precisionInch=String.valueOf(m.getPrecision());
        int indx=precisions.indexOf(new Precision(precisionInch, null));
        if(indx>=0){
            String precision=((Precision)precisions.get(indx)).toString();
            precisionInchDropdown.setText(precision);
        }
    }

    /**
     * Only the plain fields are saved, not widget text. The unit is stored by its value string,
     * and each date as epoch millis with 0 meaning unset.
     */
    public void onSaveToBundle(Bundle outState) {
        outState.putParcelable(SAVE_TAG_TOOL_TYPE, toolType);
        outState.putParcelable(SAVE_SAVE_TAG_MANUFACTURER, manufacturer);
        outState.putParcelable(SAVE_SAVE_TAG_ACCESSORY, accessory);
        outState.putString(SAVE_SAVE_TAG_MEASUREMENT_UNIT, selectedUnit!=null ? selectedUnit.getValue():null);
        outState.putString(SAVE_TAG_MODEL, model);
        outState.putString(SAVE_TAG_SERIAL_NUMBER, serialNumber);
        outState.putString(SAVE_TAG_NAME, name);
        outState.putString(SAVE_TAG_PRECISION_MM, precisionMm);
        outState.putString(SAVE_TAG_RANGE_MM, rangeMm);
        outState.putString(SAVE_TAG_PRECISION_INCH, precisionInch);
        outState.putString(SAVE_TAG_RANGE_INCH, rangeInch);
        outState.putLong(SAVE_TAG_CALIBRATION_DATE, calibrationDate!=null ? calibrationDate.getTime():0);
        outState.putLong(SAVE_TAG_NEXT_CALIBRATION_DATE, nextCalibrationDate!=null ? nextCalibrationDate.getTime():0);
    }

    /**
     * Mirror of onSaveToBundle. A null bundle leaves every field as it is, and clearDataOnRestore
     * is not touched here.
     */
    public void restoreFromBundle(Bundle savedInstanceState) {
        if(savedInstanceState!=null){
            String unit=savedInstanceState.getString(SAVE_SAVE_TAG_MEASUREMENT_UNIT);
            // The unit is rebuilt with MeasurementUnit.getByValue from the string written by
            // onSaveToBundle.
            selectedUnit=unit!=null ? MeasurementUnit.getByValue(unit):null;
            manufacturer=savedInstanceState.getParcelable(SAVE_SAVE_TAG_MANUFACTURER);
            accessory=savedInstanceState.getParcelable(SAVE_SAVE_TAG_ACCESSORY);
            toolType=savedInstanceState.getParcelable(SAVE_TAG_TOOL_TYPE);
            model=savedInstanceState.getString(SAVE_TAG_MODEL);
            name=savedInstanceState.getString(SAVE_TAG_NAME);
            serialNumber=savedInstanceState.getString(SAVE_TAG_SERIAL_NUMBER);
            rangeMm=savedInstanceState.getString(SAVE_TAG_RANGE_MM);
            precisionMm=savedInstanceState.getString(SAVE_TAG_PRECISION_MM);
            rangeInch=savedInstanceState.getString(SAVE_TAG_RANGE_INCH);
            precisionInch=savedInstanceState.getString(SAVE_TAG_PRECISION_INCH);
            long t=savedInstanceState.getLong(SAVE_TAG_CALIBRATION_DATE);
            // A stored 0 is read back as no date chosen.
            calibrationDate= t!=0 ? new Date(t): null;
            t=savedInstanceState.getLong(SAVE_TAG_NEXT_CALIBRATION_DATE);
            nextCalibrationDate= t!=0 ? new Date(t): null;
        }
    }

    public void initTool(ToolType type, SupportedManufacturer manufacturer, SupportedAccessory accessory){
        // A different tool type or manufacturer invalidates the entered data
        if(toolType!=null && !toolType.equals(type)){
            clearDataOnRestore=true;
        } else if(this.manufacturer!=null){
            if(!this.manufacturer.equals(manufacturer)){
                clearDataOnRestore=true;
            }
        }
        this.manufacturer=manufacturer;
        this.toolType=type;
        this.accessory=accessory;
    }

    @Override
    public boolean validateNext() {
        if(selectedUnit!=null) {
            if(selectedUnit.allows(MeasurementUnit.INCH)){
                if(precisionInchLayout!=null){
                    try {
                        // A null precision makes Integer.parseInt throw NumberFormatException,
                        // which is caught, so an unselected precision gets the error as well.
                        Integer.parseInt(precisionInch);
                    } catch(Exception ex){
                        precisionInchLayout.setError(getString(R.string.precision_err));
                    }
                }
            }
            if(selectedUnit.allows(MeasurementUnit.INCH)){
                if(rangeInchLayout!=null){
                    try {
                        // Only checks that the value parses. A range of "0" sets no error here,
                        // yet completed() still returns false for it.
                        Integer.parseInt(rangeInch);
                    } catch(Exception ex){
                        rangeInchLayout.setError(getString(R.string.range_err));
                    }
                }
            }
            if(selectedUnit.allows(MeasurementUnit.MM)){
                if(precisionMmLayout!=null){
                    try {
                        Integer.parseInt(precisionMm);
                    } catch(Exception ex){
                        precisionMmLayout.setError(getString(R.string.precision_err));
                    }
                }
            }
            if(selectedUnit.allows(MeasurementUnit.MM)){
                if(rangeMmLayout!=null){
                    try {
                        Integer.parseInt(rangeMm);
                    } catch(Exception ex){
                        rangeMmLayout.setError(getString(R.string.range_err));
                    }
                }
            }
        }
        // Each required field that fails its Is.empty or null check gets its own error message.
        // These checks run even when no unit is selected.
        if(this.serialNumberLayout!=null && Is.empty(serialNumber)){
            serialNumberLayout.setError(getString(R.string.serial_number_empty));
        }
        if(measurementUnitLayout!=null && selectedUnit==null){
            measurementUnitLayout.setError(getString(R.string.select_measurement_unit));
        }
        if(nameLayout!=null && Is.empty(name)){
            nameLayout.setError(getString(R.string.select_name));
        }
        if(modelLayout!=null && Is.empty(model)){
            modelLayout.setError(getString(R.string.enter_model));
        }
        if(calibrationDateLayout!=null && calibrationDate==null){
            calibrationDateLayout.setError(getString(R.string.enter_calibration_date));
        }
        if(nextCalibrationDateLayout!=null && nextCalibrationDate==null){
            nextCalibrationDateLayout.setError(getString(R.string.enter_next_calibration_date));
        }
        // The result depends only on completed(), so the two methods always agree on whether the
        // step may advance.
        return completed();
    }

    @Override
    public boolean completed() {
        boolean valid=false;
        int pmm=0;
        try {
            pmm=Integer.parseInt(precisionMm);
        } catch(Exception ex){

        }
        int rmm=0;
        try {
            rmm=Integer.parseInt(rangeMm);
        } catch(Exception ex){

        }
        int pinch=0;
        try {
            pinch=Integer.parseInt(precisionInch);
        } catch(Exception ex){

        }
        int rinch=0;
        try {
            rinch=Integer.parseInt(rangeInch);
        } catch(Exception ex){

        }

        // Example: a unit allowing only MM, with precisionMm "2" and rangeMm "150", passes the
        // numeric check. A rangeMm of "150.5" fails parseInt, becomes 0, and makes the result
        // false.
        if(selectedUnit!=null){
            valid=true;
            if(selectedUnit.allows(MeasurementUnit.MM)){
                valid=pmm>0 && rmm>0;
            }
            if(selectedUnit.allows(MeasurementUnit.INCH)){
                valid&=pinch>0 && rinch>0;
            }
        }

        // The earlier unit-specific result is combined with the checks that the selections from
        // previous steps, the unit, both dates and every text field are present.
        valid&=manufacturer!=null && toolType!=null && valid && !Is.empty(serialNumber) && !Is.empty(name) && accessory!=null
              && selectedUnit!=null && calibrationDate!=null && nextCalibrationDate!=null && !Is.empty(model);
        return valid;
    }

    public MeasurementUnit getSelectedMeasurmentUnit(){
        return selectedUnit;
    }


    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if(clearDataOnRestore){
            // Clearing empties only the model, serial number, range and precision inputs. The
            // name, unit and dates are kept.
            if(modelDropdown!=null){
                modelDropdown.setText(null);
            }
            if(serialNumberEdt!=null){
                serialNumberEdt.setText(null);
            }
            if(rangeMmEdt!=null){
                rangeMmEdt.setText(null);
            }
            if(rangeInchEdt!=null){
                rangeInchEdt.setText(null);
            }
            if(precisionMmDropdown!=null){
                // The precision dropdowns have no text watcher, so their backing fields are
                // cleared directly.
                precisionMm=null;
                precisionMmDropdown.setText(null);
            }
            if(precisionInchDropdown!=null){
                precisionInch=null;
                precisionInchDropdown.setText(null);
            }
        } else{
            if(modelDropdown!=null){
                modelDropdown.setText(model);
            }
            if(serialNumberEdt!=null){
                serialNumberEdt.setText(serialNumber);
            }
            if(rangeMmEdt!=null){
                rangeMmEdt.setText(rangeMm);
            }
            if(rangeInchEdt!=null){
                rangeInchEdt.setText(rangeInch);
            }
            if(precisionMmDropdown!=null){
                // Maps the stored code back to its display text. A null or unknown code leaves the
                // dropdown as it is.
                int indx=precisions.indexOf(new Precision(precisionMm, null));
                if(indx>=0){
                    String precision=((Precision)precisions.get(indx)).toString();
                    precisionMmDropdown.setText(precision);
                }
            }
            if(precisionInchDropdown!=null){
                int indx=precisions.indexOf(new Precision(precisionInch, null));
                if(indx>=0) {
                    String precision = ((Precision) precisions.get(indx)).toString();
                    precisionInchDropdown.setText(precision);
                }
            }
            if(unitsDropdown!=null && selectedUnit!=null){
                unitsDropdown.setText(selectedUnit.toString());
            }

            if(calibration!=null && calibrationDate!=null){
                calibration.setText(DateFormat.getDateInstance().format(calibrationDate));
            }
            if(calibrationNext!=null && nextCalibrationDate!=null){
                calibrationNext.setText(DateFormat.getDateInstance().format(nextCalibrationDate));
            }
            if(nameEdt!=null){
                nameEdt.setText(name);
            }
        }
        // The flag is reset before updatePrecisionRangeLayouts runs, and that call again fills in
        // the tool type's default precisions for the allowed units.
        clearDataOnRestore=false;
        updatePrecisionRangeLayouts();
    }

    /**
     * Requires a non-null manufacturer, since getName is called on it. The serial number also
     * serves as the inventory number, and the tool is flagged as temporary.
     */
    public void storeInto(Tool p_tool){
        p_tool.setType(toolType);
        p_tool.setInventoryNumber(serialNumber);
        p_tool.setSerialNumber(serialNumber);
        p_tool.setManufacturer(manufacturer.getName());
        p_tool.setSelectedUnit(selectedUnit);
        p_tool.setUnit(selectedUnit);
        p_tool.setName(name);
        p_tool.setModel(model);
        p_tool.setCalibrationDate(calibrationDate);
        p_tool.setNextCalibrationDate(nextCalibrationDate);
        p_tool.setTempTool(true);
    }

    /**
     * Call this only after completed() returns true: it needs a selected unit and parseable
     * precision and range strings for each allowed unit. For example, a unit allowing both with
     * "2"/"150" and "3"/"6" gives MM→(2,150) and INCH→(3,6).
     */
    public Map getRangePrecisionMap(){
        Map m = new HashMap();

        if(selectedUnit.allows(MeasurementUnit.MM)){
            ToolPrecisionRange pr=new ToolPrecisionRange();
            pr.setPrecision(Integer.parseInt(precisionMm));
            pr.setRange(Integer.parseInt(rangeMm));
            m.put(MeasurementUnit.MM, pr);
        }
        if(selectedUnit.allows(MeasurementUnit.INCH)){
            ToolPrecisionRange pr=new ToolPrecisionRange();
            pr.setPrecision(Integer.parseInt(precisionInch));
            pr.setRange(Integer.parseInt(rangeInch));
            m.put(MeasurementUnit.INCH, pr);
        }
        return m;
    }
}
