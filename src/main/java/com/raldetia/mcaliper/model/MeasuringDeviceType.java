/*
 * Lists the measuring input devices, each with a stored id, a label string resource and a
 * production-ready flag. It also converts them to and from Connectivity values.
 */
package com.raldetia.mcaliper.model;

import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.model.dto.Connectivity;

/**
 * Ids are not in declaration order (BLUETOOTH_LANRELIN is 4, SOFTWARE_KEYBOARD is 3), so persist
 * getId(), not ordinal().
 */
public enum MeasuringDeviceType {
    FAKE(0, R.string.setting_option_device_type_fake, false),
    USB(1, R.string.setting_option_device_type_external_keyboard, true),
    BLUETOOTH(2, R. string.setting_option_device_type_bluetooth, true),
    BLUETOOTH_LANRELIN(4, R. string.setting_option_device_type_bluetooth_lanrelin, true),
    SOFTWARE_KEYBOARD(3, R. string.setting_option_device_type_software_keyboard, true);


    /**
     * Returns null for an id that no constant has.
     */
    public static MeasuringDeviceType getById(int id) {
        for (MeasuringDeviceType type : values()) {
            if (type.getId() == id) {
                return type;
            }
        }
        return null;
    }
    /**
     * Any Connectivity value without a case here maps to FAKE. A null argument throws a
     * NullPointerException, as any switch on a null enum does.
     */
    public static MeasuringDeviceType getFromConnectivity(Connectivity in) {
        switch (in) {
            case bluetooth: return BLUETOOTH;
            case keyboard: return USB;
            case manual: return SOFTWARE_KEYBOARD;
            case bluetooth_lanrelin: return BLUETOOTH_LANRELIN;
        }
        return FAKE;
    }

    private int intRepresentation;
    private int labelStringResId;
    private boolean isProductionReady;

    MeasuringDeviceType(int intRepresentation, int labelStringResId, boolean isProductionReady) {
        this.intRepresentation = intRepresentation;
        this.labelStringResId = labelStringResId;
        this.isProductionReady = isProductionReady;
    }

    public int getId() {
        return intRepresentation;
    }

    public int getLabelStringResId() {
        return labelStringResId;
    }

    /**
     * FAKE has no Connectivity, so it returns null. USB maps to keyboard and SOFTWARE_KEYBOARD
     * maps to manual, the reverse of getFromConnectivity.
     */
    public Connectivity toConnectivity() {
        switch (this) {
            case BLUETOOTH: return Connectivity.bluetooth;
            case USB: return Connectivity.keyboard;
            case SOFTWARE_KEYBOARD: return Connectivity.manual;
            case BLUETOOTH_LANRELIN: return Connectivity.bluetooth_lanrelin;
        }
        return null;
    }
}
