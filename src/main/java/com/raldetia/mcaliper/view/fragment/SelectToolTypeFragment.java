/*
 * Runs the tool-selection step of a wizard with three dropdowns: tool type, manufacturer
 * (including an "other" entry with a free-text name) and connectivity accessory, all built from a
 * manufacturer list supplied through onLoadedManufacturers. The dropdowns are wired only when both
 * the view and that list exist, so setupControls does real work from whichever of onCreateView or
 * onLoadedManufacturers runs after the other. Choosing a type narrows the manufacturer list,
 * choosing a manufacturer resets the accessory list, and each choice invalidates the activity's
 * options menu. The three choices and the list survive through onSaveToBundle and
 * restoreFromBundle, and validateNext flags missing fields before returning completed().
 */
package com.raldetia.mcaliper.view.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.model.dto.SupportedAccessory;
import com.raldetia.mcaliper.model.dto.SupportedManufacturer;
import com.raldetia.mcaliper.model.dto.ToolType;
import com.raldetia.mcaliper.util.Is;
import com.raldetia.mcaliper.view.custom.NoFilterAdapter;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

public class SelectToolTypeFragment extends ToolWizardFragment {

    private static final String SAVE_TAG_TOOL_TYPE = "SelectToolTypeFragment.SAVE_TAG_TOOL_TYPE";
    private static final String SAVE_SAVE_TAG_MANUFACTURER = "SelectToolTypeFragment.SAVE_SAVE_TAG_MANUFACTURER";
    private static final String SAVE_SAVE_TAG_ACCESSORY = "SelectToolTypeFragment.SAVE_SAVE_TAG_ACCESSORY";
    private static final String SAVE_SAVE_TAG_ALL_MANUFACTURERS = "SelectToolTypeFragment.SAVE_SAVE_TAG_ALL_MANUFACTURERS";


    /**
     * Current wizard choices; each starts null and is set only by the dropdown listeners or by
     * restoreFromBundle.
     */
    private SupportedManufacturer selectedManufacturer = null;
    private ToolType selectedToolType = null;
    private SupportedAccessory accessory = null;

    /**
     * Stays null until the list is delivered or restored; isLoaded and onCreateView use that null
     * as the "not loaded yet" signal.
     */
    private ArrayList allManufacturers;
    /**
     * View references captured by setupControls; they stay null until it runs, which is why
     * validateNext checks them before use.
     */
    private TextInputEditText otherNameEdt;
    private TextInputLayout manufacturerLayout;
    private TextInputLayout otherNameLayout;
    private TextInputLayout connectivityLayout;
    private TextInputLayout toolTypeLayout;

    public static SelectToolTypeFragment newInstance() {
        return new SelectToolTypeFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.select_tool_type_fragment, container, false);
        // When the list is already present, for example after restoreFromBundle, the controls are
        // wired now; otherwise onLoadedManufacturers wires them once the list arrives.
        if (allManufacturers != null) {setupControls(view);}
        return view;
    }

    public boolean isLoaded() {
        return allManufacturers != null;
    }


    @Override
    public void onSaveToBundle(final Bundle outState) {
        // Null selections are stored as null entries, so a bundle saved before any choice restores
        // all fields to null.
        outState.putParcelable(SAVE_TAG_TOOL_TYPE, selectedToolType);
        outState.putParcelable(SAVE_SAVE_TAG_MANUFACTURER, selectedManufacturer);
        outState.putParcelable(SAVE_SAVE_TAG_ACCESSORY, accessory);
        outState.putParcelableArrayList(SAVE_SAVE_TAG_ALL_MANUFACTURERS, allManufacturers);
    }

    @Override
    public void restoreFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A null bundle leaves every field as it was.
            selectedToolType = savedInstanceState.getParcelable(SAVE_TAG_TOOL_TYPE);
            selectedManufacturer = savedInstanceState.getParcelable(SAVE_SAVE_TAG_MANUFACTURER);
            accessory = savedInstanceState.getParcelable(SAVE_SAVE_TAG_ACCESSORY);
            allManufacturers = savedInstanceState.getParcelableArrayList(SAVE_SAVE_TAG_ALL_MANUFACTURERS);
        }
    }

    /**
     * If the view does not exist yet, getView returns null and setupControls does nothing;
     * onCreateView then wires the controls because the list is now set.
     */
    public void onLoadedManufacturers(ArrayList allManufacturers) {
        this.allManufacturers = allManufacturers;
        setupControls(this.getView());
    }


    private void setupControls(View rootView) {
        if (rootView != null) {
            final List<ToolType> toolTypes = SupportedManufacturer.getToolTypes(allManufacturers);
            // With no type chosen, a new list is filled from all manufacturers, so adding the
            // "other" entry below and the later clear/addAll do not change allManufacturers.
            final List<SupportedManufacturer> manufacturers = selectedToolType == null ? new ArrayList<SupportedManufacturer>() {{
                addAll(allManufacturers);
            }}
                    : SupportedManufacturer.getManufacturersByType(allManufacturers, selectedToolType);

            // The "other" entry is appended last. This list is shared with the type listener,
            // which clears and refills it in place, and the manufacturer listener indexes into it.
            manufacturers.add(SupportedManufacturer.createOther());

            final NoFilterAdapter manufacturersAdapter = new NoFilterAdapter(getContext(),
                    R.layout.dropdown_menu_popup_item,
                    manufacturers);


            manufacturerLayout = (TextInputLayout) rootView.findViewById(R.id.manufacturer_layout);
            toolTypeLayout = (TextInputLayout) rootView.findViewById(R.id.tool_type_layout);
            connectivityLayout = (TextInputLayout) rootView.findViewById(R.id.connectivity_layout);
            otherNameLayout = rootView.findViewById(R.id.tool_manufacturer_other_name_layout);

            final AutoCompleteTextView manufacturerACTW = rootView.findViewById(R.id.tool_manufacturer);
            manufacturerACTW.setAdapter(manufacturersAdapter);

            // Shows the restored choices again when the view is recreated.
            if (selectedManufacturer != null) {
                manufacturerACTW.setText(selectedManufacturer.toString());
            }


            final AutoCompleteTextView connectivityACTW = rootView.findViewById(R.id.connectivity);
            connectivityACTW.
                    setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(final AdapterView<?> parent, final View view,
                                                final int position, final long id) {
                            // The click position indexes selectedManufacturer's accessory list,
                            // the same list used to build this dropdown's adapter here and in the
                            // manufacturer listener.
                            connectivityLayout.setError(null);
                            if (selectedManufacturer != null) {
                                accessory = selectedManufacturer.getAccessories().get(position);
                                getActivity().invalidateOptionsMenu();
                            }
                        }
                    });
            if (selectedManufacturer != null) {
                connectivityACTW.setAdapter(
                        new NoFilterAdapter(getContext(),
                                R.layout.dropdown_menu_popup_item,
                                selectedManufacturer.getAccessories()));
                if (accessory != null) {
                    connectivityACTW.setText(accessory.toString());
                }
            }


            otherNameEdt = (TextInputEditText) rootView.findViewById(R.id.tool_manufacturer_other_name);
            // This local refers to the same view as the field set above, and the listeners below
            // capture it.
            final TextInputLayout otherNameLayout = (TextInputLayout) rootView.findViewById(R.id.tool_manufacturer_other_name_layout);

            // The free-text name field is shown only when the restored manufacturer is the "other"
            // entry; its earlier text is put back into the field.
            if (selectedManufacturer != null && selectedManufacturer.isUnknown()) {
                otherNameLayout.setVisibility(View.VISIBLE);
                otherNameEdt.setText(selectedManufacturer.getOtherName());
            }


            manufacturerACTW.
                    setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(final AdapterView<?> parent, final View view,
                                                final int position, final long id) {
                            // The position matches because the current adapter wraps this same
                            // shared list.
                            selectedManufacturer = manufacturers.get(position);

                            manufacturerLayout.setError(null);

                            // Accessories differ per manufacturer, so the old accessory is dropped
                            // and the connectivity text is cleared further down.
                            accessory = null;
                            if (selectedManufacturer.isUnknown()) {
                                // Any name typed before is copied into the "other" entry at once,
                                // so picking it again keeps that name without retyping.
                                selectedManufacturer.setOtherName(otherNameEdt.getText().toString());
                                otherNameLayout.setVisibility(View.VISIBLE);
                            } else {
                                otherNameLayout.setVisibility(View.GONE);
                            }

                            final NoFilterAdapter noFilterAdapter = new NoFilterAdapter(getContext(),
                                    R.layout.dropdown_menu_popup_item,
                                    selectedManufacturer.getAccessories());

                            connectivityACTW.setText(null);
                            connectivityACTW.setAdapter(noFilterAdapter);

                            getActivity().invalidateOptionsMenu();
                        }
                    });

            final NoFilterAdapter toolTypesAdapter = new NoFilterAdapter(getContext(), R.layout.dropdown_menu_popup_item, toolTypes);

            final AutoCompleteTextView typeACTW = rootView.findViewById(R.id.tool_type);
            typeACTW.setAdapter(toolTypesAdapter);
            if (selectedToolType != null) {
                typeACTW.setText(selectedToolType.toString());
            }


            typeACTW.
                    setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(final AdapterView<?> parent, final View view,
                                                final int position, final long id) {

                            // The position indexes toolTypes, which is the list behind this
                            // dropdown's adapter.
                            selectedToolType = toolTypes.get(position);
                            toolTypeLayout.setError(null);

                            final List<SupportedManufacturer> manufacturersByType = SupportedManufacturer.getManufacturersByType(allManufacturers, selectedToolType);
                            // Keeps "other" available as the last choice under every type.
                            manufacturersByType.add(SupportedManufacturer.createOther());

                            // Refilled in place rather than replaced, because the manufacturer
                            // listener captured this list object and reads positions from it.
                            manufacturers.clear();
                            manufacturers.addAll(manufacturersByType);

                            // The current manufacturer is kept only if an entry with the same id
                            // exists under the new type.
                            final SupportedManufacturer chosen = selectedManufacturer == null
                                    ? null
                                    : SupportedManufacturer.getManufacturersById(manufacturersByType, selectedManufacturer.getId());

                            // Example: "A" is chosen, then a type whose manufacturers lack "A" is
                            // picked; chosen is null, so the manufacturer, the accessory, both
                            // field texts and the accessory adapter's items are cleared.
                            if (chosen == null) {
                                selectedManufacturer = null;
                                accessory = null;

                                // No adapter exists when no manufacturer was ever chosen, so the
                                // clear is skipped.
                                if (connectivityACTW.getAdapter() != null) {
                                    ((NoFilterAdapter) connectivityACTW.getAdapter()).clear();
                                    ((NoFilterAdapter) connectivityACTW.getAdapter()).notifyDataSetChanged();
                                }
                                connectivityACTW.setText(null);
                                manufacturerACTW.setText(null);
                            } else {
                                manufacturerACTW.setText(chosen.toString());
                            }

                            // A new adapter over the refilled list makes the dropdown show the
                            // filtered entries.
                            final NoFilterAdapter newAdapter = new NoFilterAdapter(getContext(),
                                    R.layout.dropdown_menu_popup_item,
                                    manufacturers);
                            manufacturerACTW.setAdapter(newAdapter);

                            getActivity().invalidateOptionsMenu();
                        }
                    });
            otherNameEdt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(final CharSequence s, final int start,
                                              final int count, final int after) {

                }

                @Override
                public void onTextChanged(final CharSequence s, final int start,
                                          final int before, final int count) {
                }

                @Override
                public void afterTextChanged(final Editable s) {
                    // Typing clears the error; the name is stored only while the "other" entry is
                    // selected.
                    otherNameLayout.setError(null);
                    if (selectedManufacturer != null && selectedManufacturer.isUnknown()) {
                        selectedManufacturer.setOtherName(s.toString());
                        getActivity().invalidateOptionsMenu();
                    }
                }
            });
        }
    }


    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    public SupportedManufacturer getSelectedManufacturer() {
        return this.selectedManufacturer;
    }

    public ToolType getSelectedToolType() {
        return this.selectedToolType;
    }

    public SupportedAccessory getAccessory() {
        return this.accessory;
    }

    @Override
    public boolean validateNext() {

        // Each check is skipped while its view is null, so before setupControls runs this method
        // only returns completed() without marking errors.
        if (toolTypeLayout != null && selectedToolType == null) {
            toolTypeLayout.setError(getString(R.string.select_tool_type));
        }
        if (manufacturerLayout != null && otherNameLayout != null) {
            if (selectedManufacturer == null) {
                manufacturerLayout.setError(getString(R.string.select_brand));
            } else if (selectedManufacturer.isUnknown() && Is.empty(otherNameEdt.getText().toString())) {
                otherNameLayout.setError(getString(R.string.name_is_mandatory));
            }
        }
        if (connectivityLayout != null && selectedManufacturer != null && accessory == null) {
            connectivityLayout.setError(getString(R.string.select_connectivity));
        }

        return completed();
    }

    @Override
    public boolean completed() {
        // Example: "other" is chosen with an empty name, a type and an accessory set; the last
        // clause is false, so this returns false.
        return selectedManufacturer != null && selectedToolType != null && accessory != null && (!selectedManufacturer.isUnknown() || !Is.empty(selectedManufacturer.getOtherName()));
    }

    public String getOtherManufacturerName() {
        // Returns null before setupControls has found the field.
        return otherNameEdt != null ? otherNameEdt.getText().toString() : null;
    }
}
