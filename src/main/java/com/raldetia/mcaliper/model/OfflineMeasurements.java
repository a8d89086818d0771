/*
 * Holds one batch of dimension readings taken against a drawing, with its unit system, comments,
 * custom field values, owner and measuring user, and its send status. The constructor that takes a
 * map builds a new batch: it starts as NOT_SENT and is stamped with the current time. The other
 * constructor rebuilds a stored batch with its saved id, date and status, and the caller then
 * fills it through addDimensionIdActualMeasurementPair and setCustomFields. Custom fields move as
 * a JSON array of id and value objects, written by getCustomFieldsAsJSONStr and read back by
 * setCustomFields. changeSendStatus updates the status in place, and a Throwable can be attached
 * through setLastException.
 */
package com.raldetia.mcaliper.model;

import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.model.dto.CustomField;
import com.raldetia.mcaliper.model.dto.MeasurementStep;
import com.raldetia.mcaliper.model.dto.MeasurementUnits;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineMeasurements {
    private Long ownerId;
    private String comments;
    /**
     * Selection flag set through setChecked; it is left out of toString and the JSON output.
     */
    private boolean isChecked;
    private ArrayList<CustomField> customFields = new ArrayList<>();

    /**
     * Value kept for one dimension: the reading, its unit type, the tool id and the manual flag,
     * all fixed at construction.
     */
    public static class OfflineMeasurementInfo
    {
        public OfflineMeasurementInfo(Double measurement, boolean isManual, MeasurementStep.MeasurementUnitType measurementUnitType, Long toolId)
        {
            this.measurement = measurement;
            this.measurementUnitType = measurementUnitType;
            this.toolId = toolId;
            this.isManual = isManual;
        }
        private boolean isManual;
        private Double measurement;

        public Double getMeasurement()
        {
            return measurement;
        }

        public MeasurementStep.MeasurementUnitType getMeasurementUnitType()
        {
            return measurementUnitType;
        }

        public Long getToolId()
        {
            return toolId;
        }

        private MeasurementStep.MeasurementUnitType measurementUnitType;
        private Long toolId;

        public boolean isManual() {
            return isManual;
        }
    }

    /**
     * Each state pairs a number with a string resource id used for display; getByValue maps the
     * number back to the state.
     */
    public static enum SendStatus {
        //resource indexes
        NOT_SENT(0, R.string.send_status_not_sent),
        SENT(1, R.string.send_status_sent),
        FAILED(2, R.string.send_status_failed),
        SENDING(3, R.string.send_status_sent);

        private int numericRepresentation;
        private int stringResId;

        SendStatus(int value, int stringResId) {
            numericRepresentation = value;
            this.stringResId = stringResId;
        }

        public int getValue() {
            return numericRepresentation;
        }

        public int getStringResId() {
            return stringResId;
        }

        public static SendStatus getByValue(int a_value) {
            SendStatus ret = null;
            // Linear scan of the constants. A number with no match, such as 7, leaves ret null, so
            // callers must handle a null result.
            for (SendStatus status : values()) {
                if (status.getValue() == a_value) {
                    ret = status;
                    break;
                }
            }
            return ret;
        }
    }

    private long drawingId;
    /**
     * Keyed by dimension id, so there is one entry per dimension. It starts as an empty map so
     * that adders never see null.
     */
    private HashMap<String, OfflineMeasurementInfo> dimensionIdActualMeasurementPairs= new HashMap<>();
    private MeasurementUnits measurementUnits;
    private SendStatus sendStatus;
    private long locallySavedId;
    private Date locallySavedOn;
    private long userId;
    private String userName;
    private Throwable lastException;

    public Long getOwnerId() {
        return ownerId;
    }

    public String getComments() {
        return comments;
    }

    /**
     * Rebuilds a saved batch. The dimension map and the custom field list stay empty until
     * addDimensionIdActualMeasurementPair and setCustomFields fill them.
     */
    public OfflineMeasurements(Long ownerId, long locallySavedId, long drawingId, MeasurementUnits measurementUnits, String comments, Date locallySavedOn, SendStatus sendStatus, long userId, String userName) {
        this.drawingId = drawingId;
        this.measurementUnits = measurementUnits;
        this.sendStatus = sendStatus;
        this.locallySavedId = locallySavedId;
        this.locallySavedOn = locallySavedOn;
        this.userId = userId;
        this.userName = userName;
        this.ownerId = ownerId;
        this.comments = comments;
    }

    /**
     * Builds a fresh batch. locallySavedId keeps its default of 0, the status starts as NOT_SENT
     * and locallySavedOn is the moment of construction.
     */
    public OfflineMeasurements(Long ownerId, long drawingId, HashMap<String, OfflineMeasurementInfo> dimensionIdActualMeasurementPairs, MeasurementUnits measurementUnits, String comments, long userId, String userName) {
        this.drawingId = drawingId;
        this.measurementUnits = measurementUnits;
        // A null map is ignored, so the field keeps its empty HashMap. A non-null map is kept by
        // reference, so later changes the caller makes to it show up here.
        if(dimensionIdActualMeasurementPairs!=null) {
            this.dimensionIdActualMeasurementPairs = dimensionIdActualMeasurementPairs;
        }

        this.sendStatus = SendStatus.NOT_SENT;
        this.locallySavedOn = new Date();
        this.userId = userId;
        this.userName = userName;
        this.ownerId = ownerId;
        this.comments = comments;

    }

    public void addCustomField(CustomField customField) {
        customFields.add(customField);
    }
    /**
     * Replaces the whole list, which is cleared before parsing. Each element must carry an integer
     * id, or getInt throws JSONException; value is optional. Fields are rebuilt with an empty
     * name, mandatory set and a null type, because only id and value are present. Example:
     * [{"id":4,"value":"x"},{"id":9}] gives field 4 with value x and field 9 with a null value.
     */
    public void setCustomFields(String customFieldsJSONString) throws JSONException {
        customFields.clear();
        JSONArray jsonArray = new JSONArray(customFieldsJSONString);
        for(int counter = 0; counter < jsonArray.length(); ++counter) {
            JSONObject fieldData = jsonArray.getJSONObject(counter);
            int id = fieldData.getInt("id");
            CustomField customField = new CustomField(id, "", true, null);
            if(fieldData.has("value")) {
                customField.setValue(fieldData.getString("value"));
            }
            customFields.add(customField);
        }
    }
    /**
     * Returns the live list, so changes made by callers alter this batch.
     */
    public ArrayList<CustomField> getCustomFields() {
        return customFields;
    }
    /**
     * Writes each field as an object with id and value, the shape setCustomFields reads. With no
     * fields it returns an empty string rather than an empty array.
     */
    public String getCustomFieldsAsJSONStr() {
        try {
            if(customFields.isEmpty()) {
                return "";
            }

            JSONArray array = new JSONArray();
            for(CustomField field : (ArrayList<CustomField>)customFields) {
                JSONObject obj = new JSONObject();
                obj.put("id", field.getId());
                obj.put("value", field.getValue());
                array.put(obj);
            }
            return array.toString();
        } catch (Throwable e) {
            // Checked JSON errors are rethrown unchecked through rethrow, so callers need no
            // throws clause.
            throw rethrow(e);
        }
    }

    public void addDimensionIdActualMeasurementPair(String dimensionId, double actualMeasurement,
                                                    MeasurementStep.MeasurementUnitType measurementUnitType, Long toolId, boolean isManual)
    {
        // put replaces any earlier reading for the same dimension id. The double is boxed into the
        // Double held by OfflineMeasurementInfo.
        dimensionIdActualMeasurementPairs.put(dimensionId,
                new OfflineMeasurementInfo(actualMeasurement, isManual, measurementUnitType, toolId));
    }

    public long getDrawingId() {
        return drawingId;
    }

    /**
     * Returns the live map, not a copy, so changes made by callers alter this batch.
     */
    public HashMap<String, OfflineMeasurementInfo> getDimensionIdActualMeasurementPairs() {
        return dimensionIdActualMeasurementPairs;
    }

    public MeasurementUnits getMeasurementUnits() {
        return measurementUnits;
    }

    public SendStatus getSendStatus() {
        return sendStatus;
    }

    public long getLocallySavedId() {
        return locallySavedId;
    }

    public Date getLocallySavedOn() {
        return locallySavedOn;
    }

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Updates the status in place; the object is not rebuilt when it is sent or fails.
     */
    public void changeSendStatus(SendStatus newStatus) {
        sendStatus = newStatus;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    @Override
    public String toString() {
        // Owner, comments, custom fields and the checked flag are left out of this text.
        return "OfflineMeasurements{" +
                "drawingId=" + drawingId +
                ", measurementUnits=" + measurementUnits.toString() +
                ", sendStatus=" + sendStatus +
                ", locallySavedId=" + locallySavedId +
                ", locallySavedOn=" + locallySavedOn +
                ", userId=" + userId +
                ", userName=" + userName +
                ", dimensionIdActualMeasurementPairs=" + dimensionIdActualMeasurementPairs +
                '}';
    }

    public Throwable getLastException() {
        return lastException;
    }

    public void setLastException(Throwable lastException) {
        this.lastException = lastException;
    }

    //rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, and at the call site T is inferred as
        // RuntimeException, so the original throwable propagates unchanged. The return type exists
        // only so callers can write throw rethrow(e); the method never returns.
        throw (T) thrown;
    }
}
