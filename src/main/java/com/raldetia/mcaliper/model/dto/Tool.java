/*
 * Holds one measuring tool's settings and copies them three ways: through an Android Parcel, into
 * JSON, and onto another Tool with mergeFrom. A tool has a single unit or, when that is null, a
 * list of child units. getLeafUnits and getUnitAsString use the single unit first when it is set.
 * The selected unit and the selected child units record which of these is chosen. The validity
 * checks combine id, connectivity, Bluetooth address and selected unit to decide whether the tool
 * is usable or only needs a unit picked. A caliper driver matching the connectivity is built
 * lazily, cached on the object and released by destroyCaliperDriver.
 */
package com.raldetia.mcaliper.model.dto;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.raldetia.caliperdriver.ICaliperDriver;
import com.raldetia.caliperdriver.MeasurementUnit;
import com.raldetia.caliperdriver.ble.BLECaliperDriver;
import com.raldetia.caliperdriver.keyboard.KeyboardCaliperDriver;
import com.raldetia.mcaliper.util.Is;
import com.raldetia.mcaliperdriverelcometer.BluetoothLanrelinDriver;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Data Transfer Object for measuring tools.
 */
public class Tool implements Parcelable, JSONSerializable {
    /**
     * Boxed, but every constructor and setter stores a primitive long, so in the shown code it is
     * never null; hashCode depends on that.
     */
    private Long              id;
    private boolean           enabled;
    private String            name;
    private String            manufacturer;
    private ToolType          type;
    private String            model;
    private String            serialNumber;
    private String            inventoryNumber;
    private MeasurementUnit   unit;
    private MeasurementUnit   selectedUnit;
    private Connectivity      connectivity;
    private boolean           showSoftwareKeyboard;
    private String            bluetoothDeviceAddress;
    private String            bluetoothDeviceName;
    /**
     * This flag and disableBluetooth are not parceled, so a parceled copy starts with both false,
     * and toJSONObject leaves them out.
     */
    private boolean           needsConnectivitySave;
    private boolean           disableBluetooth;
    private boolean           isTempTool;
    private String            originalUnitStr;
    /**
     * Neither date is parceled, written to JSON or copied by mergeFrom; they change only through
     * their setters.
     */
    private Date              calibrationDate;
    private Date              nextCalibrationDate;
    /**
     * Cache for getCaliperDriver(Activity); it is not parceled, so a parceled copy starts without
     * a driver.
     */
    private ICaliperDriver    driver;
    /**
     * Raw lists that hold MeasurementUnit values; the parcel and string code cast their elements,
     * so any other type fails there with ClassCastException. Field initializers run before any
     * constructor body, so both lists already exist when the constructors use them.
     */
    private ArrayList         childUnits           = new ArrayList();
    private ArrayList         selectedChildUnits   = new ArrayList();


    /**
     * Shared instance with id 0, so isFakeTool is true for it, and equals matches it with any
     * other tool whose id is 0. As built, its connectivity is null, so isValidFakeTool is false
     * and getCaliperDriver(Activity) builds no driver for it.
     */
    public static final Tool VisualControlTool = new Tool(0, "VisualControl", true, new ToolType(), (String)null, null, null, null, "visual_control", "visual_control", null, false, null, null, false);


    /**
     * Only id is set; the other fields keep their defaults, and both unit lists stay empty.
     */
    public Tool() {
        this.id = (long) 0;
    }


    /**
     * Units and connectivity arrive as strings. unit is parsed against childUnits, and
     * selectedUnit is parsed only when non-empty. A null or empty connectivity gives null; any
     * other name goes to Connectivity.valueOf, which throws IllegalArgumentException for a name
     * the enum lacks.
     */
    public Tool(long id, String name, boolean enabled, ToolType type, String manufacturer, String model, String serialNumber, String inventoryNumber, String unit, String selectedUnit, String connectivity, boolean showSoftwareKeyboard, String bluetoothDeviceAddress, String bluetoothDeviceName, boolean isTempTool) {
        this.id                       = id;
        this.name                     = name;
        this.enabled                  = enabled;
        this.type                     = type;
        this.manufacturer             = manufacturer;
        this.model                    = model;
        this.serialNumber             = serialNumber;
        this.inventoryNumber          = inventoryNumber;
        this.unit                     = MeasurementUnit.getByValue(unit, childUnits);
        // Only this constructor and mergeFrom keep the raw string. toJSONObject writes it back as
        // "unit", and a parceled copy leaves it unset.
        this.originalUnitStr          = unit;
        if( !Is.empty(selectedUnit) )
            this.selectedUnit         = MeasurementUnit.getByValue(selectedUnit, selectedChildUnits);
        this.connectivity             = !Is.empty(connectivity)? Connectivity.valueOf(connectivity) : null;
        this.showSoftwareKeyboard     = showSoftwareKeyboard;
        this.bluetoothDeviceAddress   = bluetoothDeviceAddress;
        this.bluetoothDeviceName      = bluetoothDeviceName;
        this.isTempTool               = isTempTool;
    }




    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side
     * misaligns every value after the change.
     */
    protected Tool(Parcel in) {
        this.id                     = in.readLong();
        this.name                   = in.readString();
        this.enabled                = in.readInt() == 1;
        this.type                   = in.readParcelable(ToolType.class.getClassLoader());
        this.manufacturer           = in.readString();
        this.model                  = in.readString();
        this.serialNumber           = in.readString();
        this.inventoryNumber        = in.readString();
        this.unit                   = MeasurementUnit.getByValue(in.readString());
        this.selectedUnit           = MeasurementUnit.getByValue(in.readString());

        // A count of zero keeps the field-initialized empty list; otherwise a fresh list gets one
        // unit per string.
        int nbOfUnits = in.readInt();
        if(nbOfUnits > 0) {
            this.childUnits = new ArrayList();
            for (int n = 0; n < nbOfUnits; n = n + 1)
                this.childUnits.add(MeasurementUnit.getByValue(in.readString()));
        }

        // Selected child units are appended to the empty list from the field initializer.
        int nbOfSelectedUnits = in.readInt();
        if(nbOfSelectedUnits > 0) {
            for (int n = 0; n < nbOfSelectedUnits; n = n + 1)
                this.selectedChildUnits.add(MeasurementUnit.getByValue(in.readString()));
        }

        String conn                 = in.readString();
        this.connectivity           = !Is.empty(conn)? Connectivity.valueOf(conn) : null;
        this.showSoftwareKeyboard   = in.readInt() == 1;
        this.bluetoothDeviceAddress = in.readString();
        this.bluetoothDeviceName    = in.readString();
        // Read as non-zero rather than equal to 1; writeToParcel only writes 0 or 1, so both tests
        // agree.
        this.isTempTool             = in.readInt() != 0;
    }


    /**
     * Units are written as their getValue strings and connectivity as its enum name, each null
     * when unset, so the reading constructor can parse them back.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.enabled? 1 : 0);
        dest.writeParcelable(this.type, flags);
        dest.writeString(this.manufacturer);
        dest.writeString(this.model);
        dest.writeString(this.serialNumber);
        dest.writeString(this.inventoryNumber);
        dest.writeString(this.unit != null? this.unit.getValue() : null);
        dest.writeString(this.selectedUnit != null? this.selectedUnit.getValue() : null);

        // Each list is preceded by its size so the reader knows how many strings follow.
        dest.writeInt(this.childUnits.size());
        for(MeasurementUnit u : (ArrayList<MeasurementUnit>)this.childUnits)
            dest.writeString(u.getValue());

        dest.writeInt(this.selectedChildUnits.size());
        for(MeasurementUnit u : (ArrayList<MeasurementUnit>)this.selectedChildUnits)
            dest.writeString(u.getValue());

        dest.writeString(this.connectivity != null? this.connectivity.name() : null);
        dest.writeInt(this.showSoftwareKeyboard? 1 : 0);
        dest.writeString(this.bluetoothDeviceAddress);
        dest.writeString(this.bluetoothDeviceName);
        dest.writeInt(this.isTempTool? 1 : 0);
    }


    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Tool> CREATOR = new Parcelable.Creator<Tool>() {
        public Tool createFromParcel(Parcel source) {
            return new Tool(source);
        }

        public Tool[] newArray(int size) {
            return new Tool[size];
        }
    };


    public ToolType getType() {
        return type;
    }

    public void setType(ToolType type) {
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getInventoryNumber() {
        return inventoryNumber;
    }

    public void setInventoryNumber(String inventoryNumber) {
        this.inventoryNumber = inventoryNumber;
    }

    public MeasurementUnit getUnit() {
        return unit;
    }

    public void setUnit(MeasurementUnit unit) {
        this.unit = unit;
    }

    public Connectivity getConnectivity() {
        return connectivity;
    }

    public void setConnectivity(Connectivity connectivity) {
        this.connectivity = connectivity;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isShowSoftwareKeyboard() {
        return showSoftwareKeyboard;
    }

    public void setShowSoftwareKeyboard(boolean showSoftwareKeyboard) {
        this.showSoftwareKeyboard = showSoftwareKeyboard;
    }

    /**
     * For a tool with no single unit whose child units include MM, INCH and DEG, angle steps get
     * DEG whatever is selected. Example: child units [MM, INCH, DEG] with MM selected give DEG for
     * ANGLE and MM for any other type.
     */
    public MeasurementUnit getSelectedUnit(MeasurementStep.MeasurementUnitType measUnitType) {
        if(unit == null && childUnits.contains(MeasurementUnit.MM) && childUnits.contains(MeasurementUnit.INCH) && childUnits.contains(MeasurementUnit.DEG) && measUnitType == MeasurementStep.MeasurementUnitType.ANGLE)
            return MeasurementUnit.DEG;

        return selectedUnit;
    }

    public MeasurementUnit getSelectedUnit() {
        return this.selectedUnit;
    }

    public void setSelectedUnit(MeasurementUnit selectedUnit) {
        this.selectedUnit = selectedUnit;
    }

    public String getBluetoothDeviceAddress() {
        return bluetoothDeviceAddress;
    }

    public void setBluetoothDeviceAddress(String bluetoothDeviceAddress) {
        this.bluetoothDeviceAddress = bluetoothDeviceAddress;
    }

    /**
     * Copies the given tool's identity, type and unit settings onto this one. childUnits is taken
     * by reference, so afterwards both tools share one list. If chechOnlyIfConfgDifferent is true
     * and connectivity is unchanged, the Bluetooth address, device name and keyboard flag keep
     * this tool's values. This tool's selectedChildUnits, its calibration dates and its cached
     * driver are not changed.
     */
    public void mergeFrom(Tool tool, boolean chechOnlyIfConfgDifferent) {
        this.id                   = tool.getId();
        this.name                 = tool.getName();
        this.enabled              = tool.isEnabled();
        this.type                 = tool.getType();
        this.manufacturer         = tool.getManufacturer();
        this.model                = tool.getModel();
        this.serialNumber         = tool.getSerialNumber();
        this.inventoryNumber      = tool.getInventoryNumber();
        this.unit                 = tool.getUnit();
        this.originalUnitStr      = tool.originalUnitStr;
        this.childUnits           = tool.getChildUnits();

        // The first matching branch wins, and the given tool's own selection comes first. The
        // third branch writes into the given tool, and addAll appends even units that list already
        // holds.
        if(tool.getSelectedUnit() != null)
            this.selectedUnit     = tool.getSelectedUnit();    // Keep the given tool's selected unit if not null
        else if(this.selectedUnit != null && tool.getUnit() != null && tool.getUnit().allows(this.selectedUnit) == false)
            this.selectedUnit = null;   // The previous unit is not valid for the new tool --> set to null to force selection
        else if(this.selectedUnit != null) {
            tool.setSelectedUnit(this.selectedUnit);  // Keep previous unit and add to the given tool
            tool.selectedChildUnits.addAll(this.selectedChildUnits);
        }


        // Enum constants are singletons, so != compares values; null on both sides counts as
        // unchanged.
        boolean connectivityChanged = this.connectivity != tool.getConnectivity();
        this.connectivity           = tool.getConnectivity();

        if(!connectivityChanged && chechOnlyIfConfgDifferent)
            return;

        this.bluetoothDeviceAddress = tool.getBluetoothDeviceAddress();
        this.bluetoothDeviceName    = tool.getBluetoothDeviceName();
        this.showSoftwareKeyboard   = tool.isShowSoftwareKeyboard();
    }



    public ArrayList getChildUnits() {
        return this.childUnits;
    }


    /**
     * Uses the id alone, consistent with equals, so every tool with id 0 has the same hash and
     * compares equal to the others.
     */
    public int hashCode() {
        return id.hashCode();
    }


    /**
     * this.id is unboxed for the primitive comparison.
     */
    public boolean equals(Object obj) {
        return (obj instanceof  Tool && ((Tool)obj).getId() == this.id);
    }


    public String getBluetoothDeviceName() {
        return bluetoothDeviceName;
    }

    public void setBluetoothDeviceName(String bluetoothDeviceName) {
        this.bluetoothDeviceName = bluetoothDeviceName;
    }


    /**
     * Destroys the connection and the driver.
     * It also sets the driver field to null
     * @param context Android context to use
     */
    public void destroyCaliperDriver(Context context) {
        // The null check makes repeated calls harmless. Clearing the field lets
        // getCaliperDriver(Activity) build a fresh driver for the current connectivity.
        if(driver != null) {
            driver.destroy(context);
            driver = null;
        }
    }


    public ICaliperDriver getCaliperDriver() {
        return driver;
    }

    /**
     * The driver is created once and cached. Changing connectivity later still returns the old
     * driver until destroyCaliperDriver is called. The Lanrelin driver gets the Activity and the
     * others get the application context; manual and keyboard share the keyboard driver.
     */
    public ICaliperDriver getCaliperDriver(Activity act) {
        if(driver != null)
            return driver;

        if(connectivity == null)
            return null;

        // A connectivity without a case here leaves driver null, so null is returned.
        switch (connectivity) {
            case bluetooth: driver = new BLECaliperDriver(act.getApplicationContext()); break;
            case bluetooth_lanrelin: driver = new BluetoothLanrelinDriver(act); break;
            case manual:
            case keyboard: driver = new KeyboardCaliperDriver(act.getApplicationContext()); break;
        }

        return driver;
    }


    /**
     * Writes a key only when its field is non-null; the three booleans are always written. Nothing
     * is written for unit when unit is null, even if a raw string is kept. When unit is written, a
     * kept raw string takes priority over the parsed value.
     */
    public JSONObject toJSONObject() {

        try {

            JSONObject json = new JSONObject();

            if(id != null)
                json.put("id", id);

            if(name != null)
                json.put("name", name);

            json.put("enabled", enabled);

            if(type != null)
                json.put("type", type.toJSONObject());

            if(manufacturer != null)
                json.put("manufacturer", manufacturer);

            if(model != null)
                json.put("model", model);

            if(serialNumber != null)
                json.put("serialNumber", serialNumber);

            if(inventoryNumber != null)
                json.put("inventoryNumber", inventoryNumber);

            if(unit != null)
                json.put("unit", originalUnitStr != null? originalUnitStr : unit.getValue());

            if(selectedUnit != null)
                json.put("selectedUnit", selectedUnit.getValue());

            if(connectivity != null)
                json.put("connectivity", connectivity.name());

            json.put("showSoftwareKeyboard", showSoftwareKeyboard);

            if(bluetoothDeviceAddress != null)
                json.put("bluetoothDeviceAddress", bluetoothDeviceAddress);

            if(bluetoothDeviceName != null)
                json.put("bluetoothDeviceName", bluetoothDeviceName);

            json.put("isTempTool", isTempTool);


            return json;
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }


    // Rethrows the original throwable without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // throwable propagates unwrapped. The method never returns normally; its return type only
        // lets callers write throw.
        throw (T) t;
    }


    /**
     * Only plain bluetooth needs a device address; bluetooth_lanrelin passes without one. A
     * negative id is neither valid nor fake.
     */
    public boolean isValid() {
        return  this.id > 0 &&
                this.connectivity != null &&
                (this.connectivity != Connectivity.bluetooth || !Is.empty(this.bluetoothDeviceAddress)) &&
                this.selectedUnit != null;
    }


    /**
     * Same test as isValid except that the selected unit must be missing. Example: id 5, keyboard
     * connectivity and no selected unit give true here and false from isValid.
     */
    public boolean isOnlyMeasUnitInvalid() {
        return this.id > 0 && this.connectivity != null && (this.connectivity != Connectivity.bluetooth || !Is.empty(this.bluetoothDeviceAddress)) && this.selectedUnit == null;
    }


    /**
     * isValid without the id test, so ids of 0 and below also pass.
     */
    public boolean isValidFakeTool() {
        return  this.connectivity != null &&
                (this.connectivity != Connectivity.bluetooth || !Is.empty(this.bluetoothDeviceAddress)) &&
                this.selectedUnit != null;
    }


    /**
     * Id 0 marks a fake tool; the default constructor and VisualControlTool both use it.
     */
    public boolean isFakeTool() {
        return this.id == 0;
    }


    public boolean isTempTool() {
        return isTempTool;
    }


    public void setTempTool(boolean isMeasTool) {
        this.isTempTool = isMeasTool;
    }


    public Date getCalibrationDate() {
        return calibrationDate;
    }


    public void setCalibrationDate(Date calibrationDate) {
        this.calibrationDate = calibrationDate;
    }


    public Date getNextCalibrationDate() {
        return nextCalibrationDate;
    }


    public void setNextCalibrationDate(Date nextCalibrationDate) {
        this.nextCalibrationDate = nextCalibrationDate;
    }


    /**
     * Like isOnlyMeasUnitInvalid, but MM and INCH must both be in selectedChildUnits; it reads
     * that list, not childUnits.
     */
    public boolean shouldSelectMeasUnitMmInch() {
        return (this.id > 0 && this.connectivity != null && (this.connectivity != Connectivity.bluetooth || !Is.empty(this.bluetoothDeviceAddress)) && this.selectedUnit == null && this.selectedChildUnits.contains(MeasurementUnit.MM) && this.selectedChildUnits.contains(MeasurementUnit.INCH));
    }


    /**
     * Only sets the flag; the cached driver is not touched.
     */
    public void disableBluetooth() {
        this.disableBluetooth = true;
    }


    public void enableBluetooth() {
        this.disableBluetooth = false;
    }


    public boolean isBluetoothDisabled() {
        return this.disableBluetooth;
    }


    @Override
    public String toString() {
        // Null for a tool made by the default constructor until setName is called.
        return this.name;
    }


    public boolean needsConnectivitySave() {
        return this.needsConnectivitySave;
    }


    public void setNeedsConnectivitySave(boolean needsConnectivitySave) {
        this.needsConnectivitySave = needsConnectivitySave;
    }


    /**
     * The single unit is compared by identity, while the child list uses List.contains, which
     * calls equals.
     */
    public boolean hasUnit(MeasurementUnit measUnit) {
        return this.unit == measUnit || childUnits.contains(measUnit);
    }

    /**
     * True for either the chosen unit or the fixed single unit, so a single-unit tool reports its
     * unit as selected even with nothing chosen.
     */
    public boolean isSelected(MeasurementUnit measUnit){
        return this.selectedUnit == measUnit || this.unit == measUnit;
    }

    /**
     * A single unit comes back in a new one-element list; otherwise the live childUnits list is
     * returned, so changing it changes this tool.
     */
    public ArrayList<MeasurementUnit> getLeafUnits() {
        if(this.unit != null) {
            ArrayList ret = new ArrayList();
            ret.add(this.unit);
            return ret;
        }
        else
            return this.childUnits;
    }

    /**
     * Joins child unit values with underscores, so values a, b and c give a_b_c; with no unit and
     * no child units the result is an empty string.
     */
    public String getUnitAsString() {
        if(this.unit != null)
            return this.unit.getValue();

        StringBuilder b = new StringBuilder();

        for(MeasurementUnit u : (ArrayList<MeasurementUnit>) this.childUnits) {
            // The separator goes before every value except the first.
            if(b.length() > 0)
                b.append("_");

            b.append(u.getValue());
        }

        return b.toString();
    }
}
