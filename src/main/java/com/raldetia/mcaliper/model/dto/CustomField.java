/*
 * A user-defined field attached to measurements. It has an id, name, type, mandatory and
 * dimension-filter flags, an optional string value and, for single-choice fields, a list of
 * options. toJSON turns it into JSON, and it moves between components as a Parcelable. merge
 * reconciles another definition of the same field with this one: compareOptions checks the option
 * sets and mergeOptions carries old option names across. Equality and hashing rest on id and type
 * alone.
 */
package com.raldetia.mcaliper.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.raldetia.mcaliper.util.Is;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomField implements Parcelable {

    /**
     * toInt and getByInt give numeric codes, while JSON and the parcel use the constant name,
     * which getByJsonValue maps back. Both lookups return null when nothing matches, as
     * getByInt(5) does.
     */
    public enum Type {
        SINGLE_CHOICE(1),
        STRING(2),
        INTEGER(3),
        FIXED_POINT(4);
        private int typeInt;

        Type(int a_typeInt) {
            typeInt = a_typeInt;
        }

        public int toInt() {
            return typeInt;
        }

        public static Type getByInt(int a_typeInt) {
            Type result = null;
            for (Type t : values()) {
                if (t.toInt() == a_typeInt) {
                    result = t;
                    break;
                }
            }

            return result;
        }

        public static Type getByJsonValue(String a_jsonValue) {
            Type result = null;
            for (Type t : values()) {
                if (t.toString().equals(a_jsonValue)) {
                    result = t;
                    break;
                }
            }

            return result;
        }
    }

    /**
     * A field counts as filled when Is.empty reports its value as not empty. A single-choice value
     * must also parse as a long above zero, so 0 means no choice while 12 counts.
     */
    public boolean hasValue() {
        boolean result = false;
        try {
            result = !Is.empty(value);
            if (result) {
                if (type == Type.SINGLE_CHOICE) {
                    long longValue = Long.parseLong(value);
                    result = longValue > 0;
                }
            }
        } catch (NumberFormatException e) {

        }
        return result;
    }

    /**
     * value is written only when it is not empty, and choices only for SINGLE_CHOICE. Checked JSON
     * errors escape unchecked through rethrow.
     */
    public JSONObject toJSON() {
        JSONObject result = null;
        try {
            result = new JSONObject();
            result.put("type", type.toString());
            if (!Is.empty(value)) {
                result.put("value", value);
            }
            result.put("id", id);
            result.put("name", name);
            result.put("mandatory", isMandatory);
            result.put("dimensionsFilter", isDimensionsFilter);
            if (type == Type.SINGLE_CHOICE) {
                result.put("choices", _singleChoiceOptionsToJSON());
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }

        return result;
    }

    /**
     * A null option list gives an empty array rather than no key.
     */
    private JSONArray _singleChoiceOptionsToJSON() throws JSONException {
        JSONArray result = new JSONArray();
        if (singleChoiceOptions == null) {
            return result;
        }
        for (SingleChoiceOption opt : (ArrayList<SingleChoiceOption>) singleChoiceOptions) {
            result.put(opt.toJSON());
        }
        return result;
    }

    /**
     * An option of a single-choice field. Its identity is its id, and that is how indexOf finds
     * matches in mergeOptions and compareOptions.
     */
    public static class SingleChoiceOption {
        private int id;
        private String name;

        public SingleChoiceOption(int a_id, String a_name) {
            id = a_id;
            name = a_name;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object obj) {
            boolean result;
            // A String matches when it is the decimal form of the id, so option 7 equals the text
            // 7. Any other object must be an option with the same id; names are ignored.
            if (obj instanceof String) {
                String strObj = (String) obj;
                result = String.valueOf(this.id).equals(strObj);
            } else {
                result = ((obj instanceof SingleChoiceOption) && ((SingleChoiceOption) obj).getId() == this.id);
            }

            return result;
        }

        public JSONObject toJSON() throws JSONException {
            JSONObject result = new JSONObject();
            result.put("id", id);
            result.put("name", name);
            return result;
        }
    }

    private int id;
    private String name;
    private boolean isMandatory;
    private boolean isDimensionsFilter;
    private Type type;
    private ArrayList singleChoiceOptions = new ArrayList();
    private String value;

    public boolean isDimensionsFilter() {
        return isDimensionsFilter;
    }

    /**
     * When the types differ, or the single-choice option sets disagree according to
     * compareOptions, this field is returned and cf is dropped. Otherwise cf is returned, changed
     * in place: it takes this field's mandatory and dimension-filter flags and, for single-choice
     * fields, the names of matching old options.
     */
    public CustomField merge(CustomField cf) {
        CustomField result;
        if (!this.type.equals(cf.type)) {
            result = this;
        } else if (type == Type.SINGLE_CHOICE && !compareOptions(cf.getSingleChoiceOptions())) {
            result = this;
        } else {
            if (type == Type.SINGLE_CHOICE) {
                cf.mergeOptions(this.singleChoiceOptions);
            }
            cf.isDimensionsFilter = isDimensionsFilter;
            cf.isMandatory = isMandatory;
            result = cf;
        }

        return result;
    }

    private void mergeOptions(ArrayList oldOptions) {
        if (singleChoiceOptions == null) {
            return;
        }
        for (SingleChoiceOption opt : (ArrayList<SingleChoiceOption>) singleChoiceOptions) {
            // indexOf matches by option id, so a new option named B with id 3 is renamed to A when
            // old option 3 is A. Options whose ids are absent from the old list keep their own
            // names.
            int index = oldOptions.indexOf(opt);
            if (index >= 0) {
                //keep the name of the matching old option
                String name = ((SingleChoiceOption) oldOptions.get(index)).name;
                opt.name = name;
            }
        }
    }

    //every option of the bigger list must be found in the smaller one
    private boolean compareOptions(ArrayList cfOptions) {
        // Both lists null counts as a match, and only one null as a mismatch. Example: options
        // 1,2,0 against 1,2 pass, because only option 0 is missing and ids of zero or below are
        // tolerated; 1,2,3 against 1,2 fail on option 3. Only the bigger list is scanned, and when
        // sizes are equal this field's list is the one checked.
        boolean result;
        if (this.singleChoiceOptions == null || cfOptions == null) {
            result = this.singleChoiceOptions == cfOptions;
        } else {
            ArrayList bigger;
            ArrayList smaller;
            if (this.singleChoiceOptions.size() >= cfOptions.size()) {
                bigger = this.singleChoiceOptions;
                smaller = cfOptions;
            } else {
                bigger = cfOptions;
                smaller = this.singleChoiceOptions;
            }

            result = true;
            for (Object aBigger : bigger) {
                SingleChoiceOption biggerElem = (SingleChoiceOption) aBigger;
                int index = smaller.indexOf(biggerElem);
                if (index < 0) {
                    //options with id <= 0 are not validated
                    result = biggerElem.id <= 0;
                    if (!result) {
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Leaves the options as an empty list, the filter flag false and the value null.
     */
    public CustomField(int a_id, String a_name, boolean a_isMandatory, Type a_type) {
        id = a_id;
        name = a_name;
        isMandatory = a_isMandatory;
        type = a_type;
    }

    /**
     * a_choices is kept by reference and may be null, which compareOptions and
     * _singleChoiceOptionsToJSON both handle.
     */
    public CustomField(int a_id, String a_name, boolean a_isMandatory, Type a_type, boolean a_isDimensionsFilter, ArrayList a_choices) {
        this(a_id, a_name, a_isMandatory, a_type);
        singleChoiceOptions = a_choices;
        isDimensionsFilter = a_isDimensionsFilter;
    }

    /**
     * Options are not parceled, so a field rebuilt here keeps the empty option list it starts
     * with.
     */
    protected CustomField(Parcel in) {
        id = in.readInt();
        name = in.readString();
        isMandatory = in.readByte() != 0;
        type = Type.getByJsonValue(in.readString());
        value = in.readString();
        isDimensionsFilter = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeByte((byte) (isMandatory ? 1 : 0));
        // Stored by constant name, which getByJsonValue turns back into the type on reading.
        dest.writeString(type.toString());
        dest.writeString(value);
        dest.writeByte((byte) (isDimensionsFilter ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CustomField> CREATOR = new Creator<CustomField>() {
        @Override
        public CustomField createFromParcel(Parcel in) {
            return new CustomField(in);
        }

        @Override
        public CustomField[] newArray(int size) {
            return new CustomField[size];
        }
    };

    public String getValue() {
        return value;
    }

    public void setValue(String a_value) {
        value = a_value;
    }

    /**
     * Falls back to 0 when the value is null or not an integer: 12 gives 12, but 1.5 gives 0.
     */
    public int getIntValue() {
        int result = 0;
        try {
            result = Integer.parseInt(value);
        } catch (Exception e) {

        }

        return result;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String a_name) {
        name = a_name;
    }

    public boolean isMandatory() {
        return isMandatory;
    }

    public Type getType() {
        return type;
    }

    public ArrayList getSingleChoiceOptions() {
        return singleChoiceOptions;
    }

    public CustomField(CustomField a_customField) {
        id = a_customField.getId();
        name = a_customField.getName();
        isMandatory = a_customField.isMandatory();
        type = a_customField.getType();
        // The option list object is shared with the source field, so changing options through one
        // field shows in the other.
        singleChoiceOptions = a_customField.getSingleChoiceOptions();
        isDimensionsFilter = a_customField.isDimensionsFilter();
        value = a_customField.getValue();
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) result = true;
        else if (o == null || getClass() != o.getClass()) result = false;
        else {
            CustomField that = (CustomField) o;
            // Name, value, flags and options are ignored, so list lookups treat two definitions
            // with the same id and type as the same field.
            result = this.id == that.id && this.type == that.type;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals: id and type.
        int result = id;
        result = 31 * result + type.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Returns only the name, without id, type or value.
        return name.toString();
    }

    //rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The same unchecked throw as in OfflineMeasurements: T is inferred as RuntimeException at
        // the call site, so a checked exception escapes with no throws clause.
        throw (T) thrown;
    }
}
