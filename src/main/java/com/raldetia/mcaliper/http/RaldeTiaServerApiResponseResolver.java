/*
 * Turns the JSON responses of a measurement server into the app's model objects, and can also
 * write a user payload back to JSON for local storage. resolveUserWrapper reads the user response
 * with Android's streaming JsonReader and passes it down through nested resolve helpers: profile,
 * permissions, custom fields, drawings, their steps and elements, and tool types. When a Context
 * is present, the raw bytes are first copied to a cache file, so that after parsing the same
 * bytes, or a re-serialized merge built by the write helpers, can be handed to SettingsStorage.
 * Tools, business settings and manufacturers are parsed with org.json objects, and lot numbers
 * with a JsonReader over a string. Those string-based public methods rethrow any failure unchecked
 * through sneakyThrow. The only instance state is the Context.
 */
package com.raldetia.mcaliper.http;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;
import android.util.Log;

import com.raldetia.caliperdriver.MeasurementUnit;
import com.raldetia.mcaliper.MCaliperApplication;
import com.raldetia.mcaliper.localization.W3CDateFormat;
import com.raldetia.mcaliper.model.SupportedImageWidth;
import com.raldetia.mcaliper.model.dto.BusinessSettings;
import com.raldetia.mcaliper.model.dto.BusinessType;
import com.raldetia.mcaliper.model.dto.Connectivity;
import com.raldetia.mcaliper.model.dto.CustomField;
import com.raldetia.mcaliper.model.dto.DeletedDrawing;
import com.raldetia.mcaliper.model.dto.Drawing;
import com.raldetia.mcaliper.model.dto.DrawingElement;
import com.raldetia.mcaliper.model.dto.DrawingWrapper;
import com.raldetia.mcaliper.model.dto.ElementArc;
import com.raldetia.mcaliper.model.dto.ElementCircle;
import com.raldetia.mcaliper.model.dto.ElementLine;
import com.raldetia.mcaliper.model.dto.ElementStamp;
import com.raldetia.mcaliper.model.dto.ElementType;
import com.raldetia.mcaliper.model.dto.RaldeTiaImage;
import com.raldetia.mcaliper.model.dto.RaldeTiaUserProfile;
import com.raldetia.mcaliper.model.dto.RaldeTiaUserWrapper;
import com.raldetia.mcaliper.model.dto.FilterValue;
import com.raldetia.mcaliper.model.dto.LotNumber;
import com.raldetia.mcaliper.model.dto.MeasurementStep;
import com.raldetia.mcaliper.model.dto.MeasurementType;
import com.raldetia.mcaliper.model.dto.MeasurementUnits;
import com.raldetia.mcaliper.model.dto.Permission;
import com.raldetia.mcaliper.model.dto.SupportVideo;
import com.raldetia.mcaliper.model.dto.SupportedAccessory;
import com.raldetia.mcaliper.model.dto.SupportedManufacturer;
import com.raldetia.mcaliper.model.dto.SupportedProduct;
import com.raldetia.mcaliper.model.dto.TextPosition;
import com.raldetia.mcaliper.model.dto.Thumbnail;
import com.raldetia.mcaliper.model.dto.Tool;
import com.raldetia.mcaliper.model.dto.ToolPrecisionRange;
import com.raldetia.mcaliper.model.dto.ToolType;
import com.raldetia.mcaliper.model.dto.Triangle;
import com.raldetia.mcaliper.settings.SettingsStorage;
import com.raldetia.mcaliper.util.Is;

import java.io.BufferedWriter;
import java.io.CharArrayReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every resolve helper that takes a JsonReader consumes exactly one JSON value, an object or an
 * array, starting at the reader's current token and ending just after it. This is what lets the
 * helpers nest inside each other's property loops without losing their place in the stream.
 */
public class RaldeTiaServerApiResponseResolver {

    private static final String LOG_TAG = RaldeTiaServerApiResponseResolver.class.getSimpleName();

    /**
     * May be null. In that case resolveUserWrapper parses straight from the given stream and
     * creates no cache file, and it neither reads nor writes SettingsStorage.
     */
    private Context context;

    public RaldeTiaServerApiResponseResolver(Context context) {
        this.context = context;
    }

    /**
     * Same as the two-argument overload with isLoyax false: the parsed wrapper is stored as
     * received and is never merged with a previously stored one.
     */
    public RaldeTiaUserWrapper resolveUserWrapper(InputStream input) throws IOException, ParseException {
        return resolveUserWrapper(input, false);
    }

    /**
     * Parses the full user payload and returns the resulting wrapper. With a Context, it also
     * persists the payload through the SettingsStorage selected by the payload's ownerId and
     * records the read time. The stream must not be null, and the payload must contain at least
     * one recognised permission; otherwise a NullPointerException is thrown. When isLoyax is true,
     * the stored wrapper is read, the new data is merged into it, and the merged wrapper is both
     * stored and returned in place of the parsed one.
     */
    public RaldeTiaUserWrapper resolveUserWrapper(InputStream inputStream, boolean isLoyax) throws IOException, ParseException {
        // Rejected before any cache file is created, so a null stream leaves nothing to clean up.
        if (inputStream == null) {
            throw new NullPointerException("No loyax servers acquired.");
        }

        RaldeTiaUserWrapper raldeTiaUserWrapper;

        File file = null;
        FileInputStream input = null;
        JsonReader reader = null;

        try {
            InputStream in = inputStream;
            if (context != null){
                // The cache file has a fixed name and is opened with append false, so each call
                // overwrites whatever the previous call left behind.
                file = new File(context.getCacheDir(), "tmp.json");
                FileOutputStream f = new FileOutputStream(file, false );
                try {
                    byte[] buffer = new byte[8192];
                    int len;
                    // Copies the whole response into the cache file in 8 KB chunks before any
                    // parsing starts. Parsing must then read from the copy, because this loop has
                    // drained the original stream.
                    while ((len = inputStream.read(buffer)) > 0) {
                        f.write(buffer, 0, len);
                    }
                    f.close();
                } catch (IOException e) {
                    try {
                        f.close();
                    } catch (IOException ignored) {
                    }
                    file.delete();
                    throw e;
                }
                input = new FileInputStream(file);
                in = input;
            }
            // The payload is decoded as UTF-8 whichever source is used, the cache copy or the
            // caller's stream.
            reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            reader.beginObject();

            // These defaults survive whenever the key is absent. For example, a payload without
            // ownerId selects the SettingsStorage for owner -1.
            RaldeTiaUserProfile raldeTiaProfile = null;
            String refreshToken = null;
            String accessToken = null;
            long ownerId = -1L;
            String serverVersion = null;
            Permission[] permissions = null;
            List drawingWrappers = null;
            List newDrawings = null;
            List deletedDrawings = null;
            ArrayList customFields = null;

            while (reader.hasNext()) {
                String name = reader.nextName();
                // A JSON null fails the peek test, so it falls through to the final skipValue and
                // the default is kept. For example, "accessToken": null leaves accessToken null
                // instead of making nextString throw.
                if (name.equals("refreshToken") && reader.peek() != JsonToken.NULL) {
                    refreshToken = reader.nextString();
                } else if (name.equals("accessToken") && reader.peek() != JsonToken.NULL) {
                    accessToken = reader.nextString();
                } else if (name.equals("serverVersion") && reader.peek() !=JsonToken.NULL) {
                    serverVersion = reader.nextString();
                } else if (name.equals("ownerId") && reader.peek() !=JsonToken.NULL) {
                    ownerId = reader.nextLong();
                } else if (name.equals("profile")) {
                    raldeTiaProfile = resolveUserProfile(reader);
                } else if (name.equals("permissions")) {
                    permissions = resolvePermissions(reader);
                } else if (name.equals("customFields")) {
                    customFields = resolveCustomFields(reader);
                } else if (name.equals("drawings")) {
                    // drawings and newDrawings are parsed the same way. Only drawings goes into
                    // the returned wrapper, while newDrawings and deletedDrawings are used solely
                    // by the merge step when isLoyax is true.
                    drawingWrappers = resolveDrawingWrappers(reader);
                } else if (name.equals("newDrawings")) {
                    newDrawings = resolveDrawingWrappers(reader);
                } else if (name.equals("deletedDrawings")) {
                    deletedDrawings = resolveDeletedDrawings(reader);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            reader.close();

            // resolvePermissions silently drops permission types it does not recognise. A payload
            // that lists only unknown types therefore fails here in the same way as a payload with
            // no permissions key at all.
            if (permissions == null || permissions.length == 0) {
                throw new NullPointerException("No permissions acquired.");
            }
            //nullable drawing wrapper
            raldeTiaUserWrapper = new RaldeTiaUserWrapper(raldeTiaProfile, refreshToken, accessToken, permissions, drawingWrappers, customFields, ownerId, serverVersion);

            // file and input are both set only when a Context was given, so this check limits
            // storage to that case.
            if (context != null && file != null && input != null) {
                SettingsStorage settingsStorage = MCaliperApplication.getSettingsStorage(context, ownerId);
                if (isLoyax) {
                    // The merged wrapper is written back over the cache file. From this point the
                    // stored bytes describe the merged state rather than the server response.
                    RaldeTiaUserWrapper oldUserWrapper = settingsStorage.readUserWrapper();
                    oldUserWrapper.mergeFrom(raldeTiaUserWrapper, newDrawings, deletedDrawings);
                    raldeTiaUserWrapper = oldUserWrapper;
                    writeRaldeTiaUserWrapper(raldeTiaUserWrapper, file);
                }
                // The first stream was consumed by the reader, so the cached file is opened again
                input = new FileInputStream(file);
                // SettingsStorage receives raw JSON bytes, not the model object. Whatever the
                // cache file holds at this point, the response or the merge, is what gets
                // persisted.
                settingsStorage.writeUserWrapper(input);
                // The timestamp is recorded only after the payload was stored without throwing.
                settingsStorage.setLastDrawingsReadTimestamp(System.currentTimeMillis());
            }

        } finally {
            // Runs on success and on failure alike, so the reader is closed and the cache file is
            // removed even when parsing throws part-way through.
            if (reader != null){
                reader.close();
            }
            if (input != null) {
                input.close();
                file.delete();
            }
        }

        return raldeTiaUserWrapper;
    }

    /**
     * Serializes the wrapper into the given file, truncating it first. It writes the accessToken,
     * ownerId, serverVersion, profile, customFields, drawings and permissions keys that
     * resolveUserWrapper reads, so the file can later be parsed back by the same code. The
     * returned BufferedWriter has already been closed by the time it is handed back.
     */
    private BufferedWriter writeRaldeTiaUserWrapper(RaldeTiaUserWrapper raldeTiaUserWrapper, File file) throws IOException {
        JsonWriter writer = null;
        try {
            // Closing the JsonWriter at the end of the block also closes the buffer and the
            // FileWriter beneath it. try-with-resources then closes the FileWriter a second time,
            // and the finally block a third time, with any exception from that last close ignored.
            try ( Writer fileWriter = new FileWriter(file)){
                BufferedWriter buffer  = new BufferedWriter(fileWriter);
                writer = new JsonWriter(buffer);

                writer.beginObject();
                writer.name("accessToken").value(raldeTiaUserWrapper.getAccessToken());
                writer.name("ownerId").value(raldeTiaUserWrapper.getOwnerId());
                writer.name("serverVersion").value(raldeTiaUserWrapper.getServerVersion());
                writer.name("profile");
                writeUserProfile(writer, raldeTiaUserWrapper.getUser());
                writer.name("customFields");
                writeCustomFields(writer, raldeTiaUserWrapper.getCustomFields());
                writer.name("drawings");
                writeDrawingWrappers(writer, raldeTiaUserWrapper.getDrawingWrappers());
                writer.name("permissions");
                writePermissions(writer, raldeTiaUserWrapper.getPermissions());

                writer.endObject();
                writer.close();

                return  buffer;
            }
        } finally {
            try {
                writer.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes permissions as one object keyed by type name, each value an object with a single
     * actions array. This is the shape resolvePermissions expects. For example, a type named T
     * with actions a and b becomes "T":{"actions":["a","b"]}.
     */
    private void writePermissions(JsonWriter writer, Permission[] permissions) throws IOException {
        writer.beginObject();

        for (Permission permission : permissions) {
            writer.name(permission.getType().getName());
            writer.beginObject();
            writer.name("actions");
            writer.beginArray();

            Permission.Action[] actions = permission.getActions();
            for (Permission.Action action : actions) {
                writer.value(action.getName());
            }

            writer.endArray();
            writer.endObject();
        }

        writer.endObject();
    }

    /**
     * Writes each drawing wrapper with the same keys resolveDrawingWrapper reads. A null list
     * produces an empty array. Optional values are written only when non-null, so on reparse the
     * reader keeps its defaults for them.
     */
    private void writeDrawingWrappers(JsonWriter writer, List drawingWrappers) throws IOException {
        writer.beginArray();
        if (drawingWrappers != null) {
            for (Iterator it = drawingWrappers.iterator(); it.hasNext();) {
                DrawingWrapper drawingWrapper = (DrawingWrapper) it.next();

                writer.beginObject();
                writer.name("id").value(drawingWrapper.getDrawing().getId());
                writer.name("name").value(drawingWrapper.getDrawing().getName());
                if (drawingWrapper.getDrawing().getBarcode() != null) {
                    writer.name("barcode").value(drawingWrapper.getDrawing().getBarcode());
                }
                if(drawingWrapper.getDrawing().getFileType() != null) {
                    writer.name("fileType").value(drawingWrapper.getDrawing().getFileType().toString());
                }
                // measurementType is always written, using toString, while the reader converts it
                // back with MeasurementType.valueOf. The two must produce and accept the same
                // text, or the reader logs a warning and falls back to part.
                writer.name("measurementType").value(drawingWrapper.getDrawing().getMeasurementType().toString());

                if(drawingWrapper.getDrawing().getPhoto() != null) {
                    writer.name("photo").value(drawingWrapper.getDrawing().getPhoto());
                }

                if(drawingWrapper.getDrawing().getInstructions() != null) {
                    writer.name("instructions").value(drawingWrapper.getDrawing().getInstructions());
                }

                if (drawingWrapper.getTemplateToolType() != null) {
                    writer.name("measurementDeviceType");
                    writeToolType(writer, drawingWrapper.getTemplateToolType());
                }

                // preview is written unconditionally, so every wrapper serialized here must have a
                // non-null preview image, since writePreview dereferences it.
                writer.name("preview");
                writePreview(writer, drawingWrapper.getPreviewImage());

                if (drawingWrapper.getMeasurementUnits() != null){
                    writer.name("measurementUnit");
                    writeMeasurementUnits(writer, drawingWrapper.getMeasurementUnits());

                }

                if(drawingWrapper.getDrawing().getSvgBackgroundWidth() != null) {
                    writer.name("svgBackgroundWidth").value(drawingWrapper.getDrawing().getSvgBackgroundWidth());
                }
                if(drawingWrapper.getDrawing().getSvgBackgroundHeight() != null) {
                    writer.name("svgBackgroundHeight").value(drawingWrapper.getDrawing().getSvgBackgroundHeight());
                }

                if (drawingWrapper.getPartField() != null) {
                    writer.name("partNumberFld");
                    writeCustomField(writer, drawingWrapper.getPartField());
                }

                // partNumberAutoinc is always written, so a reparsed wrapper gets the stored flag
                // instead of the reader's false default.
                writer.name("partNumberAutoinc");
                writer.value(drawingWrapper.isPartNumAutoInc());

                // The nested jsonData object carries the scale, units, elements and steps that
                // resolveDrawingInfo reads back into the same Drawing fields.
                writer.name("jsonData");
                writeDrawingInfo(writer, drawingWrapper);

                writer.endObject();
            }
        }
        writer.endArray();
    }

    /**
     * The scale is written as a single transform string, and only when both factors are set. This
     * matches the parser in resolveDrawingInfo, which sets both factors or neither. For example,
     * xScale 1.5 and yScale 2.0 become "scale(1.5,2.0)", which parses back to 1.5 and 2.0.
     */
    private void writeDrawingInfo(JsonWriter writer, DrawingWrapper drawingWrapper) throws IOException {
        writer.beginObject();

        if (drawingWrapper.getDrawing().getXScale() != null && drawingWrapper.getDrawing().getYScale() != null) {
            writer.name("transform").value("scale(" + drawingWrapper.getDrawing().getXScale()
                    + "," + drawingWrapper.getDrawing().getYScale() + ")");
        }
        if (drawingWrapper.getDrawing().getDistUnit() != null){
            writer.name("measurementUnit").value(drawingWrapper.getDrawing().getDistUnit().getValue());
        }

        if (drawingWrapper.getDrawing().getAngleUnit() != null){
            writer.name("angleMeasurementUnit").value(drawingWrapper.getDrawing().getAngleUnit().getValue());
        }
        writer.name("elements");
        writeDrawingElements(writer, drawingWrapper.getDrawing().getElements());
        writer.name("steps");
        writeMeasurementSteps(writer, drawingWrapper.getMeasurementSteps());

        writer.endObject();
    }

    /**
     * Mirrors the keys resolveMeasurementSteps reads; the list must be non-null. No formula key is
     * written, and the reader treats an absent formula as empty, so every step written here is
     * kept when the file is parsed again.
     */
    private void writeMeasurementSteps(JsonWriter writer, ArrayList measurementSteps) throws IOException {
        writer.beginArray();
        for (Iterator it = measurementSteps.iterator(); it.hasNext();) {
            MeasurementStep step = (MeasurementStep) it.next();

            writer.beginObject();
            writer.name("id").value(step.getId());
            writer.name("stepNum").value(step.getStepNum());
            if (step.getType() != null) {
                writer.name("type").value(step.getType().getValue());
            }
            // Nominal and both tolerances are written even when they still hold the reader's -1.0
            // defaults, so those values round-trip unchanged.
            writer.name("nominal").value(step.getNominal());
            writer.name("up_tol").value(step.getUpTolerance());
            writer.name("low_tol").value(step.getLowTolerance());
            writer.name("visualControl").value(step.isVisualControl());
            writer.name("label").value(step.getLabel());
            // Prompts are written only when Is.empty rejects them. When they are omitted, the
            // reader leaves the labels null.
            if(!Is.empty(step.getVisualButtonSuccessLabel())){
                writer.name("passPrompt").value(step.getVisualButtonSuccessLabel());
            }
            if(!Is.empty(step.getVisualButtonFailLabel())) {
                writer.name("failPrompt").value(step.getVisualButtonFailLabel());
            }


            if(step.getMeasurementUnitType() != null) {
                writer.name("measurementUnitType").value(step.getMeasurementUnitType().getValue());
            }

            if(step.getMeasurementUnit() != null) {
                writer.name("measurementUnit").value(step.getMeasurementUnit().getValue());
            }

            if (step.getTextPosition() != null) {
                writer.name("text");
                writeTextPosition(writer, step.getTextPosition());
            }

            writer.name("drawElements");
            writeDrawingElements(writer, step.getElements());

            // measurementDeviceType is written unconditionally, so each step must have a tool type
            // by this point. writeToolType dereferences it.
            writer.name("measurementDeviceType");
            writeToolType(writer, step.getToolType());

            // Writes its own dimensionsFilter key, and nothing at all when the set is null or
            // empty.
            writeDimensionsFilter(writer, step.getDimensionsFilter());

            writer.endObject();
        }
        writer.endArray();
    }

    /**
     * Writes the three floats that resolveStepTextPosition reads back, with no null handling.
     */
    private void writeTextPosition(JsonWriter writer, TextPosition textPosition) throws IOException {
        writer.beginObject();

        writer.name("angle").value(textPosition.getAngle());
        writer.name("auxX").value(textPosition.getAuxX());
        writer.name("auxY").value(textPosition.getAuxY());

        writer.endObject();
    }

    /**
     * Wraps each element in an object and lets the element write its own fields inside it. The
     * field names must match those read by resolveDrawingElements or resolveStepDrawElements. The
     * list must be non-null.
     */
    private void writeDrawingElements(JsonWriter writer, List elements) throws IOException {
        writer.beginArray();
        for (Iterator it = elements.iterator(); it.hasNext();) {
            DrawingElement element = (DrawingElement) it.next();
            writer.beginObject();
            element.write(writer);

            writer.endObject();
        }
        writer.endArray();
    }

    /**
     * Produces {"list":[...]}, the only key resolveMeasurementUnits reads, with each unit written
     * as its value string.
     */
    private void writeMeasurementUnits(JsonWriter writer, MeasurementUnits measurementUnits) throws IOException {
        writer.beginObject();
        writer.name("list");
        writer.beginArray();
        MeasurementUnit[] units = measurementUnits.getUnits();
        for (MeasurementUnit unit : units) {
            writer.value(unit.getValue());
        }

        writer.endArray();
        writer.endObject();
    }

    /**
     * lastUpdated is formatted with W3CDateFormat, the same format getDate parses on reading. It
     * is omitted when null, and then the reader also yields null.
     */
    private void writePreview(JsonWriter writer, RaldeTiaImage raldeTiaImage) throws IOException {
        writer.beginObject();
        writer.name("id").value(raldeTiaImage.getId());
        if (raldeTiaImage.getUpdatedOnServerTime() != null) {
            writer.name("lastUpdated").value(new W3CDateFormat().format(raldeTiaImage.getUpdatedOnServerTime()));
        }
        writer.name("thumbnails");
        writeThumbnails(writer, raldeTiaImage.getThumbnails());
        writer.endObject();
    }

    /**
     * Only the path and the pixel width are written. The reader derives the SupportedImageWidth
     * from that width again, so the two stay consistent after a round trip.
     */
    private void writeThumbnails(JsonWriter writer, List thumbnails) throws IOException {
        writer.beginArray();
        for (Iterator it = thumbnails.iterator(); it.hasNext();) {
            Thumbnail thumbnail = (Thumbnail) it.next();
            writer.beginObject();
            writer.name("path").value(thumbnail.getResourcePath());
            writer.name("width").value(thumbnail.getImageWidth());
            writer.endObject();
        }
        writer.endArray();
    }

    /**
     * Each precision range is written under the same unit key that resolveToolType(JsonReader)
     * looks for, and only when present. Absent ranges therefore come back null.
     */
    private void writeToolType(JsonWriter writer, ToolType toolType) throws IOException {
        writer.beginObject();
        writer.name("id").value(toolType.getId());
        writer.name("name").value(toolType.getName());
        if (toolType.getPrecisionMm() != null){
            writer.name("mm");
            writePrecisionRange(writer, toolType.getPrecisionMm());
        }
        if (toolType.getPrecisionMicron() != null){
            writer.name("micron");
            writePrecisionRange(writer, toolType.getPrecisionMicron());
        }
        if (toolType.getPrecisionInch() != null){
            writer.name("inch");
            writePrecisionRange(writer, toolType.getPrecisionInch());
        }
        if (toolType.getPrecisionMils() != null){
            writer.name("mils");
            writePrecisionRange(writer, toolType.getPrecisionMils());
        }
        if (toolType.getPrecisionDegree() != null){
            writer.name("deg");
            writePrecisionRange(writer, toolType.getPrecisionDegree());
        }
        if (toolType.getPrecisionNm() != null){
            writer.name("nm");
            writePrecisionRange(writer, toolType.getPrecisionNm());
        }
        if (toolType.getPrecisionFtlb() != null){
            writer.name("ftlb");
            writePrecisionRange(writer, toolType.getPrecisionFtlb());
        }
        if (toolType.getPrecisionKg() != null){
            writer.name("kg");
            writePrecisionRange(writer, toolType.getPrecisionKg());
        }
        if (toolType.getPrecisionG() != null){
            writer.name("g");
            writePrecisionRange(writer, toolType.getPrecisionG());
        }
        if (toolType.getPrecisionLb() != null){
            writer.name("lb");
            writePrecisionRange(writer, toolType.getPrecisionLb());
        }
        if (toolType.getPrecisionOz() != null){
            writer.name("oz");
            writePrecisionRange(writer, toolType.getPrecisionOz());
        }
        writer.endObject();
    }

    /**
     * Written as plain ints. The reading counterpart treats -1 in either field as missing, so a
     * range holding -1 would be read back as null.
     */
    private void writePrecisionRange(JsonWriter writer, ToolPrecisionRange toolPrecisionRange) throws IOException {
        writer.beginObject();
        writer.name("precision").value(toolPrecisionRange.getPrecision());
        writer.name("range").value(toolPrecisionRange.getRange());
        writer.endObject();
    }

    /**
     * The list must be non-null, because it is iterated directly. Each entry uses the same layout
     * as the partNumberFld field of a drawing.
     */
    private void writeCustomFields(JsonWriter writer, List fields) throws IOException {
        writer.beginArray();
        for (Iterator it = fields.iterator(); it.hasNext();) {
            CustomField customField = (CustomField) it.next();
            writeCustomField(writer, customField);
        }
        writer.endArray();
    }

    /**
     * type is written with toString and read back with CustomField.Type.getByJsonValue. choices
     * are written only when there are any, so on reparse a non-single-choice field ends up with no
     * options, just as when it was first parsed.
     */
    private void writeCustomField(JsonWriter writer, CustomField field) throws IOException {
        writer.beginObject();
        writer.name("name").value(field.getName());
        writer.name("id").value(field.getId());
        writer.name("type").value(field.getType().toString());
        if (field.getValue() != null) {
            writer.name("value").value(field.getValue());
        }
        writer.name("mandatory").value(field.isMandatory());
        writer.name("dimensionsFilter").value(field.isDimensionsFilter());
        List options = field.getSingleChoiceOptions();
        if (options != null && !options.isEmpty()) {
            writer.name("choices");
            writer.beginArray();
            for (Iterator it = options.iterator(); it.hasNext();) {
                CustomField.SingleChoiceOption option = (CustomField.SingleChoiceOption) it.next();
                writer.beginObject();
                writer.name("id").value(option.getId());
                writer.name("name").value(option.getName());
                writer.endObject();
            }
            writer.endArray();
        }
        writer.endObject();
    }

    /**
     * Writes the four profile fields resolveUserProfile reads. The profile must be non-null.
     */
    private void writeUserProfile(JsonWriter writer, RaldeTiaUserProfile profile) throws IOException {
        writer.beginObject();
        writer.name("name").value(profile.getName());
        writer.name("username").value(profile.getUsername());
        writer.name("email").value(profile.getEmail());
        writer.name("id").value(profile.getId());
        writer.endObject();
    }

    /**
     * Builds the profile from the name, email, username and id keys and skips all others. The id
     * defaults to -1 when absent. The string keys have no null check, so a JSON null under any of
     * them makes nextString throw IllegalStateException.
     */
    private RaldeTiaUserProfile resolveUserProfile(JsonReader reader) throws IOException {
        reader.beginObject();
        long id = -1L;
        String name = null;
        String email = null;
        String username = null;
        while (reader.hasNext()) {
            String propertyName = reader.nextName();
            if (propertyName.equals("name")) {
                name = reader.nextString();
            } else if (propertyName.equals("email")) {
                email = reader.nextString();
            } else if (propertyName.equals("username")) {
                username = reader.nextString();
            } else if (propertyName.equals("id")) {
                id = reader.nextLong();
            } else {
                reader.skipValue();
            }
        }

        reader.endObject();
        return new RaldeTiaUserProfile(id, name,email, username);
    }

    /**
     * Static and public, so the same parsing can be used without a resolver instance. An empty
     * JSON array yields an empty list, never null.
     */
    public static ArrayList resolveCustomFields(JsonReader reader) throws IOException {
        ArrayList customFieldS = new ArrayList();
        reader.beginArray();

        while (reader.hasNext()) {
            customFieldS.add(resolveCustomField(reader));
        }

        reader.endArray();

        return customFieldS;
    }

    /**
     * Reads one custom field object and skips unknown keys. The options and the dimensionsFilter
     * flag reach the field only when the type is SINGLE_CHOICE. For any other type both are parsed
     * and then discarded. value is applied through setValue after construction, whatever the type.
     */
    public static CustomField resolveCustomField(JsonReader reader) throws IOException {
        reader.beginObject();
        int id = -1;
        String name = null;
        boolean mandatory = false;
        CustomField.Type type = null;
        String value = null;
        ArrayList options = new ArrayList();
        boolean dimensionsFilter = false;

        while(reader.hasNext()) {
            String propertyName = reader.nextName();
            if (propertyName.equals("id")) {
                id = reader.nextInt();
            } else if (propertyName.equals("name")) {
                name = reader.nextString();
            } else if (propertyName.equals("mandatory")) {
                mandatory = reader.nextBoolean();
            } else if (propertyName.equals("dimensionsFilter")) {
                dimensionsFilter = reader.nextBoolean();
            } else if (propertyName.equals("type")) {
                type = CustomField.Type.getByJsonValue(reader.nextString());
            } else if (propertyName.equals("value")) {
                value = reader.nextString();
            } else if (propertyName.equals("choices")) {
                // Each choice gets id -1 and a null name when those keys are missing. A choice
                // with neither key is still added.
                reader.beginArray();

                while (reader.hasNext()) {
                    reader.beginObject();

                    int optionId = -1;
                    String optionName = null;
                    while(reader.hasNext()) {
                        String optionField = reader.nextName();
                        if (optionField.equals("id")) {
                            optionId = reader.nextInt();
                        } else if (optionField.equals("name")) {
                            optionName = reader.nextString();
                        } else {
                            reader.skipValue();
                        }
                    }

                    reader.endObject();

                    options.add(new CustomField.SingleChoiceOption(optionId, optionName));
                }

                reader.endArray();
            } else {
                reader.skipValue();
            }
        }

        CustomField field;
        if (type == CustomField.Type.SINGLE_CHOICE) {
            field = new CustomField(id, name, mandatory, type, dimensionsFilter, options);
        }
        else {
            field = new CustomField(id, name, mandatory, type);
        }
        field.setValue(value);

        reader.endObject();

        return field;
    }

    /**
     * Maps each key of the permissions object to a Permission.Type. Keys that getByName does not
     * recognise are skipped together with their whole value. For a recognised type, only the first
     * property is examined and it is expected to be actions. A Permission is added only when that
     * actions array is read. The result follows the key order of the JSON.
     */
    private Permission[] resolvePermissions(JsonReader reader) throws IOException {
        ArrayList permissions = new ArrayList();
        reader.beginObject();

        while(reader.hasNext()) {
            Permission.Type type = Permission.Type.getByName(reader.nextName());
            if (type != null){
                reader.beginObject();

                if (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("actions")) {
                        reader.beginArray();
                        ArrayList actions = new ArrayList();

                        while (reader.hasNext()) {
                            actions.add(Permission.Action.getByName(reader.nextString()));
                        }

                        reader.endArray();
                        Permission.Action[] actionsArray = new Permission.Action[actions.size()];
                        permissions.add(new Permission(type, (Permission.Action[]) actions.toArray(actionsArray)));
                    }
                }

                reader.endObject();
            }
            else {
                reader.skipValue();
            }
        }

        reader.endObject();

        // toArray fills the pre-sized array and returns it. An object with no recognised types
        // therefore yields an empty array rather than null.
        Permission[] permissionsArray = new Permission[permissions.size()];
        return (Permission[]) permissions.toArray(permissionsArray);
    }

    /**
     * Each element of the array is parsed in order by resolveDrawingWrapper. An empty array gives
     * an empty list.
     */
    private List resolveDrawingWrappers(JsonReader reader) throws IOException, ParseException {
        List drawingWrappers = new ArrayList();
        reader.beginArray();

        while (reader.hasNext()) {
            drawingWrappers.add(resolveDrawingWrapper(reader));
        }

        reader.endArray();

        return drawingWrappers;
    }

    /**
     * Collects DeletedDrawing entries in array order. An empty array gives an empty list.
     */
    private List resolveDeletedDrawings(JsonReader reader) throws IOException {
        List deletedDrawings = new ArrayList();
        reader.beginArray();

        while (reader.hasNext()) {
            deletedDrawings.add(resolveDeletedDrawing(reader));
        }

        reader.endArray();

        return deletedDrawings;
    }

    /**
     * Parses a JSON array of lot numbers from a string. Each entry must produce a LotNumber with a
     * positive id. The first entry that does not causes the whole response to be logged and an
     * IOException to be raised. Every failure, including a null string making toCharArray throw
     * NullPointerException, leaves the method through sneakyThrow unchecked.
     */
    public ArrayList resolveLotNumbers(String lotNumbersResponse) {

        try {
            JsonReader reader = new JsonReader(new CharArrayReader(lotNumbersResponse.toCharArray()));
            ArrayList result = new ArrayList();
            if (reader.hasNext()) {
                reader.beginArray();
                while (reader.hasNext()) {
                    LotNumber lotNumberArticle = parseLotNumber(reader);
                    if (lotNumberArticle != null) {
                        result.add(lotNumberArticle);
                    } else {
                        Log.e(LOG_TAG, "Cannot parse the lot numbers response: " + lotNumbersResponse);
                        throw new IOException("Cannot parse the lot numbers response.");
                    }
                }
                reader.endArray();
            }
            return result;
        } catch (Throwable e) {
            // The throw keyword tells the compiler the method ends here. sneakyThrow never
            // actually returns; it rethrows e itself, with its original type.
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns null when the reader has no further value, or when the parsed id is not positive.
     * For example, {"lotNumber":"L1","sampleSize":5} with no id keeps the -1 default, yields null,
     * and makes resolveLotNumbers fail. sampleSize and numMeasured default to 0, userId to -1.
     */
    private LotNumber parseLotNumber(JsonReader reader) throws IOException {
        LotNumber result = null;

        if (reader.hasNext()) {
            reader.beginObject();
            int id = -1;
            String lotNumber = null;
            int sampleSize = 0;
            int numMeasured = 0;
            String lastSerialNumber = null;
            String lastBaseSerialNumber = null;
            long userId = -1;
            String operatorName = null;

            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("id")) {
                    id = reader.nextInt();
                } else if (name.equals("lotNumber")) {
                    lotNumber = reader.nextString();
                } else if (name.equals("sampleSize")) {
                    sampleSize = reader.nextInt();
                } else if (name.equals("numMeasured")) {
                    numMeasured = reader.nextInt();
                } else if (name.equals("lastSerialNumber")) {
                    lastSerialNumber = reader.nextString();
                } else if (name.equals("lastBaseSerialNumber")) {
                    lastBaseSerialNumber = reader.nextString();
                } else if (name.equals("userId")) {
                    userId = reader.nextLong();
                } else if (name.equals("operatorName")) {
                    operatorName = reader.nextString();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();

            if (id > 0) {
                result = new LotNumber(id, lotNumber, sampleSize, numMeasured, lastSerialNumber, lastBaseSerialNumber, userId, operatorName);
            }
        }
        return result;
    }

    /**
     * Collects the top-level drawing keys. jsonData fills the steps, the elements, the bounds and
     * the units and scale through the objects passed to resolveDrawingInfo. The Drawing is then
     * built from all of them. Steps are initialised only after the whole object is read, so
     * jsonData may come before or after measurementDeviceType and measurementUnit in the JSON.
     */
    public DrawingWrapper resolveDrawingWrapper(JsonReader reader) throws IOException, ParseException {
        reader.beginObject();
        long id = -1L;
        String name = null;
        String barcode = null;
        // Defaults to part. A null value is skipped, an empty string is ignored, and a name that
        // valueOf rejects is logged as a warning. In all three cases the default remains.
        MeasurementType measurementType = MeasurementType.part;
        String fileType = null;
        String photo = null;
        String instructions = null;
        ToolType toolType = null;
        RaldeTiaImage previewImage = null;
        MeasurementUnits measurementUnits = null;
        ArrayList measurementSteps = new ArrayList();
        ArrayList elements = new ArrayList();
        Double svgBackgroundWidth = null;
        Double svgBackgroundHeight = null;
        // Starts as an inverted rectangle, with left and top at the largest value and right and
        // bottom at the smallest. The first element's bounds then replace every side through
        // setDrawingBounds. A drawing with no elements keeps these inverted values.
        RectF bounds = new RectF(Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MIN_VALUE, Integer.MIN_VALUE);
        // Receives the units and scale found inside jsonData. If jsonData is absent, all four stay
        // null and the Drawing is built with null units and scale.
        AdditionalDrawingInfo info = new AdditionalDrawingInfo();
        CustomField partNumberField = null;
        boolean partNumberAutoInc = false;

        while (reader.hasNext()) {
            String propertyName = reader.nextName();
            if (propertyName.equals("id")) {
                id = reader.nextLong();
            } else if (propertyName.equals("name")) {
                name = reader.nextString();
            } else if (propertyName.equals("barcode") && reader.peek() !=JsonToken.NULL) {
                barcode = reader.nextString();
            } else if (propertyName.equals("measurementType") && reader.peek() !=JsonToken.NULL) {
                String strMeasurementType = reader.nextString();
                if (!Is.empty(strMeasurementType)) {
                    try {
                        measurementType = MeasurementType.valueOf(strMeasurementType);
                    } catch (Exception e) {
                        Log.w(LOG_TAG, "Wrong measurement type.", e);
                    }
                }
            } else if (propertyName.equals("fileType") && reader.peek() !=JsonToken.NULL) {
                fileType = reader.nextString();
            }
            else if (propertyName.equals("photo") && reader.peek() !=JsonToken.NULL) {
                photo = reader.nextString();
            }
            else if (propertyName.equals("instructions") && reader.peek() !=JsonToken.NULL) {
                instructions = reader.nextString();
            }
            else if (propertyName.equals("measurementDeviceType") && reader.peek() !=JsonToken.NULL) {
                toolType = resolveToolType(reader);
            } else if(propertyName.equals("preview")) {
                // No null check here: a JSON null under preview makes resolvePreview's beginObject
                // throw. When the key is absent, previewImage stays null.
                previewImage = resolvePreview(reader);
            }else if(propertyName.equals("measurementUnit")&& reader.peek() !=JsonToken.NULL) {
                measurementUnits = resolveMeasurementUnits(reader);
            }else if(propertyName.equals("svgBackgroundWidth")&& reader.peek() !=JsonToken.NULL) {
                svgBackgroundWidth = reader.nextDouble();
            }else if(propertyName.equals("svgBackgroundHeight")&& reader.peek() !=JsonToken.NULL) {
                svgBackgroundHeight = reader.nextDouble();
            } else if (propertyName.equals("partNumberFld") && reader.peek() != JsonToken.NULL) {
                partNumberField = resolveCustomField(reader);
            }else if (propertyName.equals("partNumberAutoinc") && reader.peek() != JsonToken.NULL) {
                partNumberAutoInc = reader.nextBoolean();
            } else if (propertyName.equals("jsonData")) {
                resolveDrawingInfo(reader, measurementSteps, elements, bounds, info);
            } else {
                reader.skipValue();
            }

        }

        reader.endObject();
        // The units and scale come from jsonData through info, while the other values come from
        // the top-level keys.
        Drawing drawing = new Drawing(id, name, barcode, measurementType,
                info.distUnit, info.angleUnit,
                svgBackgroundWidth, svgBackgroundHeight,
                elements, bounds, instructions, fileType, photo,
                info.xScale, info.yScale);
        drawing.setMeasurementUnits(measurementUnits);

        // Runs after the Drawing exists, because each step needs the drawing-level distance and
        // angle units together with the wrapper's tool type and unit list.
        for(MeasurementStep measurementStep : (ArrayList<MeasurementStep>)measurementSteps){
            measurementStep.initToolTypeAndUnits(toolType, measurementUnits, drawing.getDistUnit(), drawing.getAngleUnit());
        }

        return new DrawingWrapper(drawing, toolType, previewImage, measurementSteps, measurementUnits, partNumberField, partNumberAutoInc);
    }

    /**
     * Fields that are absent keep 0 for both ids and null for the operator name. Unknown keys are
     * skipped.
     */
    public DeletedDrawing resolveDeletedDrawing(JsonReader reader) throws IOException {
        reader.beginObject();
        long drawingId = 0;
        String deletingOperator = null;
        long deletingOperatorId = 0;

        while(reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("drawingId")) {
                drawingId = reader.nextLong();
            } else if (name.equals("deletingOperator")) {
                deletingOperator = reader.nextString();
            } else if (name.equals("deletingOperatorId")) {
                deletingOperatorId = reader.nextLong();
            }
            else {
                reader.skipValue();
            }
        }

        reader.endObject();
        return new DeletedDrawing(drawingId, deletingOperator, deletingOperatorId);
    }

    /**
     * Fills the caller's steps list, elements list and bounds in place, and stores the units and
     * scale in info. measurementUnit has no null check, unlike angleMeasurementUnit, so a JSON
     * null there makes nextString throw.
     */
    private void resolveDrawingInfo(JsonReader reader, ArrayList measurementSteps,
                                    List elements, RectF bounds, AdditionalDrawingInfo info
    ) throws IOException {
        reader.beginObject();
        String transform = null;
        Float xScale = null;
        Float yScale = null;
        MeasurementUnit distUnit = null;
        MeasurementUnit angleUnit = null;

        while(reader.hasNext()) {
            String propertyName = reader.nextName();
            if (propertyName.equals("transform") && reader.peek() !=JsonToken.NULL) {
                transform = reader.nextString();
            } else if (propertyName.equals("measurementUnit")) {
                distUnit = MeasurementUnit.getByValue(reader.nextString());
            } else if (propertyName.equals("angleMeasurementUnit") && reader.peek() !=JsonToken.NULL) {
                angleUnit = MeasurementUnit.getByValue(reader.nextString());
            }else if (propertyName.equals("elements")) {
                resolveDrawingElements(reader, elements, bounds);
            }else if (propertyName.equals("steps")) {
                resolveMeasurementSteps(reader, measurementSteps);
            } else {
                reader.skipValue();
            }
        }

        reader.endObject();
        // The scale is parsed only after the object is fully read. For example, "translate(5,5)
        // scale(0.5,0.25)" gives the text between "scale(" and the next ')' as "0.5,0.25", which
        // splits into xScale 0.5 and yScale 0.25. "scale(2)" splits into one part and leaves both
        // factors null. A non-numeric part makes Float.parseFloat throw NumberFormatException.
        if (!Is.empty(transform)) {
            int index = transform.indexOf("scale(");
            if (index >= 0) {
                // The search for ')' starts at the match position, so last is either -1 or greater
                // than index. Checking for a positive value is enough to reject a missing
                // parenthesis.
                int last = transform.indexOf(')', index);
                if (last > 0) {
                    String scale = transform.substring(index + 6, last);
                    String[] parts = scale.split(",");
                    if (parts.length == 2) {
                        xScale = Float.parseFloat(parts[0]);
                        yScale = Float.parseFloat(parts[1]);
                    }
                }
            }
        }
        // All four values are assigned, including nulls, so info always reflects this jsonData
        // object alone.
        info.distUnit = distUnit;
        info.angleUnit = angleUnit;
        info.xScale = xScale;
        info.yScale = yScale;
    }

    /**
     * Reads the steps array and appends the steps to the caller's list. Every step object is fully
     * consumed, but a step carrying a real formula is not added. The literal text "null" counts as
     * no formula, so "formula":"null" is kept while "formula":"a+b" is dropped. A step whose type
     * resolved to null is dropped as well. Absent numbers default to -1 and the type to NONE.
     */
    private void resolveMeasurementSteps(JsonReader reader, ArrayList measurementSteps) throws IOException {

        reader.beginArray();
        while(reader.hasNext()) {
            reader.beginObject();
            int stepNum = -1;
            MeasurementStep.Type type = MeasurementStep.Type.NONE;
            double nominal = -1.0;
            double upTolerance = -1.0;
            double lowTolerance = -1.0;
            MeasurementStep.MeasurementUnitType measurementUnitType = null;
            MeasurementUnit measurementUnit = null;
            String id = null;
            String label = null;
            List drawElements = new ArrayList();
            boolean visualControl = false;
            String visualButtonSuccessLabel = null;
            String visualButtonFailLabel = null;
            String formula = null;

            Set dimensionsFilter = null;

            ToolType toolType = null;
            TextPosition textPosition = null;
            while (reader.hasNext()) {
                String propertyName = reader.nextName();
                if (propertyName.equals("formula") && reader.peek() !=JsonToken.NULL) {
                    formula = reader.nextString();
                } else if(propertyName.equals("id")){
                    id = reader.nextString();
                } else if (propertyName.equals("stepNum") && reader.peek() != JsonToken.NULL) {
                    stepNum = reader.nextInt();
                } else if (propertyName.equals("type") && reader.peek() !=JsonToken.NULL) {
                    String typeValue = reader.nextString();
                    // An empty type string maps to NONE instead of going through getByValue.
                    type = !Is.empty(typeValue) ? MeasurementStep.Type.getByValue(typeValue) : MeasurementStep.Type.NONE;
                } else if (propertyName.equals("nominal") && reader.peek() !=JsonToken.NULL) {
                    nominal = reader.nextDouble();
                } else if (propertyName.equals("up_tol") && reader.peek() !=JsonToken.NULL) {
                    upTolerance = reader.nextDouble();
                } else if (propertyName.equals("low_tol") && reader.peek() !=JsonToken.NULL) {
                    lowTolerance = reader.nextDouble();
                } else if (propertyName.equals("visualControl") && reader.peek() !=JsonToken.NULL) {
                    visualControl = reader.nextBoolean();
                }else if (propertyName.equals("label") && reader.peek() !=JsonToken.NULL) {
                    label = reader.nextString();
                } else if (propertyName.equals("measurementUnitType") && reader.peek() !=JsonToken.NULL) {
                    measurementUnitType = MeasurementStep.MeasurementUnitType.getByValue(reader.nextString());
                }else if (propertyName.equals("measurementUnit") && reader.peek() !=JsonToken.NULL) {
                    measurementUnit = MeasurementUnit.getByValue(reader.nextString());
                } else if (propertyName.equals("drawElements") && reader.peek() !=JsonToken.NULL) {
                    resolveStepDrawElements(reader, drawElements);
                } else if (propertyName.equals("text") && reader.peek() !=JsonToken.NULL) {
                    textPosition = resolveStepTextPosition(reader);
                } else if (propertyName.equals("measurementDeviceType") && reader.peek() !=JsonToken.NULL) {
                    toolType = resolveToolType(reader);
                } else if (propertyName.equals("dimensionsFilter") && reader.peek() !=JsonToken.NULL) {
                    dimensionsFilter = resolveDimensionsFilter(reader);
                } else if (propertyName.equals("passPrompt") && reader.peek() !=JsonToken.NULL) {
                    visualButtonSuccessLabel = reader.nextString();
                } else if (propertyName.equals("failPrompt") && reader.peek() !=JsonToken.NULL) {
                    visualButtonFailLabel = reader.nextString();
                }
                else  {
                    reader.skipValue();
                }
            }


            if((Is.empty(formula) || formula.equals("null")) && type != null) {
                MeasurementStep measurementStep = new MeasurementStep(type,
                        measurementUnit, measurementUnitType,
                        id, stepNum, toolType,
                        label, nominal, upTolerance, lowTolerance,
                        drawElements, textPosition,
                        visualButtonSuccessLabel, visualButtonFailLabel, visualControl);
                // The filter may be null when the key was absent or null. writeDimensionsFilter
                // writes nothing for null, so the round trip is consistent.
                measurementStep.setDimensionsFilter(dimensionsFilter);
                measurementSteps.add(measurementStep);
            }
            // Closes the step object whether or not the step was kept, so the next step starts at
            // the right token.
            reader.endObject();
        }
        reader.endArray();
    }

    /**
     * Each coordinate defaults to -1 when its key is missing. Values are read as doubles and
     * narrowed to float.
     */
    private TextPosition resolveStepTextPosition(JsonReader reader) throws IOException {
        reader.beginObject();
        float angle = -1;
        float auxX = -1;
        float auxY = -1;

        while(reader.hasNext()) {
            String propertyName = reader.nextName();
            if (propertyName.equals("angle")) {
                angle = (float)reader.nextDouble();
            } else  if (propertyName.equals("auxX")) {
                auxX = (float)reader.nextDouble();
            } else  if (propertyName.equals("auxY")) {
                auxY = (float)reader.nextDouble();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return new TextPosition(angle, auxX, auxY);
    }

    /**
     * Parses the shapes attached to a step. Each object must carry a type that resolves to an
     * ElementType: a null type makes the switch throw NullPointerException. Coordinates default to
     * -1 when absent, and fill defaults to false. Unlike resolveDrawingElements, these shapes do
     * not extend the drawing bounds.
     */
    private void resolveStepDrawElements(JsonReader reader, List drawElements) throws IOException {
        reader.beginArray();

        while(reader.hasNext()) {
            reader.beginObject();

            ElementType type = null;
            String id = null;
            float begX = -1;
            float begY = -1;
            float endX = -1;
            float endY = -1;
            float centerX = -1;
            float centerY = -1;
            float radius = -1;
            float startAngle = -1;
            float sweepAngle = -1;
            float left = -1;
            float top = -1;
            float width = -1;
            float height = -1;
            float deg = -1;
            float x1 = -1;
            float y1 = -1;
            float x2 = -1;
            float y2 = -1;
            float x3 = -1;
            float y3 = -1;
            boolean fill = false;


            while(reader.hasNext()) {
                String propertyName = reader.nextName();

                if (propertyName.equals("type")) {
                    type = ElementType.getByJsonKey(reader.nextString());
                } else if (propertyName.equals("id")) {
                    id = reader.nextString();
                } else if (propertyName.equals("fill")) {
                    fill = reader.nextBoolean();
                } else if (propertyName.equals("beg_x")) {
                    begX = (float)reader.nextDouble();
                } else if (propertyName.equals("beg_y")) {
                    begY = (float)reader.nextDouble();
                } else if (propertyName.equals("end_x")) {
                    endX = (float)reader.nextDouble();
                } else if (propertyName.equals("end_y")) {
                    endY = (float)reader.nextDouble();
                } else if (propertyName.equals("x1")) {
                    x1 = (float)reader.nextDouble();
                } else if (propertyName.equals("x2")) {
                    x2 = (float)reader.nextDouble();
                } else if (propertyName.equals("x3")) {
                    x3 = (float)reader.nextDouble();
                } else if (propertyName.equals("y1")) {
                    y1 = (float)reader.nextDouble();
                } else if (propertyName.equals("y2")) {
                    y2 = (float)reader.nextDouble();
                } else if (propertyName.equals("y3")) {
                    y3 = (float)reader.nextDouble();
                } else if (propertyName.equals("center_x")) {
                    centerX = (float)reader.nextDouble();
                } else if (propertyName.equals("center_y")) {
                    centerY = (float)reader.nextDouble();
                } else if (propertyName.equals("radius")) {
                    radius = (float)reader.nextDouble();
                } else if (propertyName.equals("start_angle")) {
                    startAngle = (float)reader.nextDouble();
                } else if (propertyName.equals("sweep_angle")) {
                    sweepAngle = (float)reader.nextDouble();
                } else if (propertyName.equals("left")) {
                    left = (float)reader.nextDouble();
                } else if (propertyName.equals("top")) {
                    top = (float)reader.nextDouble();
                } else if (propertyName.equals("width")) {
                    width = (float)reader.nextDouble();
                } else if (propertyName.equals("height")) {
                    height = (float)reader.nextDouble();
                } else if (propertyName.equals("deg")) {
                    deg = (float)reader.nextDouble();
                } else {
                    reader.skipValue();
                }
            }

            reader.endObject();

            Object element;
            // TRIANGLE uses x1 to y3 plus fill, ARC uses the centre, radius and angles, and STAMP
            // uses left, top, width, height and deg. Every other type, CIRCLE included, becomes an
            // ElementLine built from beg_x to end_y.
            switch (type) {
                case TRIANGLE:
                    PointF p1 = new PointF(x1, y1);
                    PointF p2 = new PointF(x2, y2);
                    PointF p3 = new PointF(x3, y3);
                    element = new Triangle(p1,p2,p3,id,fill);
                    break;
                case ARC:
                    element = new ElementArc(centerX, centerY, radius, startAngle, sweepAngle, id);
                    break;
                case STAMP:
                    element = new ElementStamp(left, top, width, height, deg, id);
                    break;
                default:
                    element = new ElementLine(begX, begY, endX, endY, id);
                    break;
            }

            drawElements.add(element);
        }

        reader.endArray();
    }

    /**
     * Parses the drawing's own shapes into the caller's list. Only ARC and CIRCLE get their own
     * element classes; every other type becomes an ElementLine, and keys such as fill or x1 are
     * skipped. A null type makes the switch throw NullPointerException. Each element's bounds
     * widen the shared drawing bounds.
     */
    private void resolveDrawingElements(JsonReader reader, List elements, RectF bounds) throws IOException {
        reader.beginArray();

        while(reader.hasNext()) {
            reader.beginObject();

            ElementType type = null;
            String id = null;
            float begX = -1;
            float begY = -1;
            float endX = -1;
            float endY = -1;
            float centerX = -1;
            float centerY = -1;
            float radius = -1;
            float startAngle = -1;
            float sweepAngle = -1;

            while(reader.hasNext()) {
                String propertyName = reader.nextName();

                if (propertyName.equals("type")) {
                    type = ElementType.getByJsonKey(reader.nextString());
                } else if (propertyName.equals("id")) {
                    id = reader.nextString();
                } else if (propertyName.equals("beg_x")) {
                    begX = (float)reader.nextDouble();
                } else if (propertyName.equals("beg_y")) {
                    begY = (float)reader.nextDouble();
                } else if (propertyName.equals("end_x")) {
                    endX = (float)reader.nextDouble();
                } else if (propertyName.equals("end_y")) {
                    endY = (float)reader.nextDouble();
                } else if (propertyName.equals("center_x")) {
                    centerX = (float)reader.nextDouble();
                } else if (propertyName.equals("center_y")) {
                    centerY = (float)reader.nextDouble();
                } else if (propertyName.equals("radius")) {
                    radius = (float)reader.nextDouble();
                } else if (propertyName.equals("start_angle")) {
                    startAngle = (float)reader.nextDouble();
                } else if (propertyName.equals("sweep_angle")) {
                    sweepAngle = (float)reader.nextDouble();
                } else {
                    reader.skipValue();
                }
            }

            DrawingElement element;
            switch (type) {
                case ARC:
                    element = new ElementArc(centerX, centerY, radius, startAngle, sweepAngle, id);
                    break;
                case CIRCLE:
                    element = new ElementCircle(centerX, centerY, radius, id);
                    break;
                default:
                    element = new ElementLine(begX, begY, endX, endY, id);
                    break;
            }

            elements.add(element);
            // Widens the running drawing bounds to include this element. With every element
            // handled this way, the final rectangle covers all of them.
            setDrawingBounds(bounds, element.getBounds());

            reader.endObject();
        }

        reader.endArray();
    }

    /**
     * lastUpdated goes through getDate, so an empty string gives null, while unparseable text
     * throws ParseException. thumbnails stays null when the key is absent. The id defaults to -1.
     */
    private RaldeTiaImage resolvePreview(JsonReader reader) throws IOException, ParseException {
        reader.beginObject();
        long id = -1;
        Date lastUpdated = null;
        List thumbnails = null;

        while (reader.hasNext()) {
            String propertyName = reader.nextName();
            if (propertyName.equals("id")) {
                id = reader.nextLong();
            } else if (propertyName.equals("lastUpdated")) {
                lastUpdated = getDate(reader.nextString());
            } else if (propertyName.equals("thumbnails")) {
                thumbnails = resolveThumbnails(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        if (thumbnails != null) {
            for (Iterator it = thumbnails.iterator(); it.hasNext(); ) {
                Thumbnail thumbnail = (Thumbnail)it.next();
                // Every thumbnail receives the preview's lastUpdated as its modification time,
                // null included.
                thumbnail.setLastModified(lastUpdated);
            }
        }

        return new RaldeTiaImage(id, lastUpdated, thumbnails);
    }

    /**
     * Only list is read; other keys are skipped. The unit strings are mapped through
     * MeasurementUnit.getByValue in array order, and a missing list gives an empty array.
     */
    private MeasurementUnits resolveMeasurementUnits(JsonReader reader) throws IOException {

        reader.beginObject();
        ArrayList units = new ArrayList();

        while (reader.hasNext()) {
            String propertyName = reader.nextName();
            if (propertyName.equals("list")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    units.add(MeasurementUnit.getByValue(reader.nextString()));
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        MeasurementUnit[] measurementUnits = new MeasurementUnit[units.size()];
        return new MeasurementUnits((MeasurementUnit[]) units.toArray(measurementUnits));
    }

    /**
     * The raw pixel width is kept next to the SupportedImageWidth that getByPixels derives from
     * it. width defaults to -1 and path to null when absent.
     */
    private List resolveThumbnails(JsonReader reader) throws IOException {
        reader.beginArray();
        List thumbnails = new ArrayList();

        while (reader.hasNext()) {
            reader.beginObject();
            String path = null;
            int width = -1;

            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("path")) {
                    path = reader.nextString();
                } else if (name.equals("width")) {
                    width = reader.nextInt();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();

            SupportedImageWidth supportedImageWidth = SupportedImageWidth.getByPixels(width);
            thumbnails.add(new Thumbnail(path, supportedImageWidth , width));
        }
        reader.endArray();
        return thumbnails;
    }
    /**
     * Parses a JSON array string of tools and keeps only enabled ones. Because enabled defaults to
     * true in resolveTool, a tool without that key is kept. Any JSONException or other failure is
     * rethrown unchecked.
     */
    public List resolveTools(String userResponse) {

        try {
            JSONArray jsonArray = new JSONArray(userResponse);
            ArrayList result = new ArrayList();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                Tool tool = resolveTool(jsonObject);
                if (tool != null && tool.isEnabled()) {
                    result.add(tool);
                }
            }

            return result;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }
    /**
     * Requires the measurementDevices array and the businessType string: a missing one makes
     * getJSONArray or getString throw. The two boolean flags default to false when absent. The
     * second flag is read from the clearCustomFieldsBeforeMeasure key.
     */
    public BusinessSettings resolveBusinessSettings(String userResponse) {

        try {
            JSONObject jsonObject = new JSONObject(userResponse);

            JSONArray jsonArrayToolTypes = jsonObject.getJSONArray("measurementDevices");
            List toolTypes = resolveToolTypes(jsonArrayToolTypes);
            BusinessType businessType = BusinessType.fromName(jsonObject.getString("businessType"));

            boolean usesCriticalDimensions = jsonObject.optBoolean("usesCriticalDimensions");
            boolean clearCustomFieldsBeforeMeasuring = jsonObject.optBoolean("clearCustomFieldsBeforeMeasure");

            return new BusinessSettings(toolTypes, businessType, usesCriticalDimensions, clearCustomFieldsBeforeMeasuring);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Every entry must be an object with id and name, or the JSONObject overload of
     * resolveToolType throws. The result keeps array order.
     */
    public List resolveToolTypes(JSONArray jsonArray) throws JSONException {

        ArrayList result = new ArrayList();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);

            ToolType toolType = resolveToolType(jsonObject);
            result.add(toolType);
        }

        return result;
    }

    /**
     * Builds a Tool from optional keys. Absent strings become the empty string through optString,
     * and the id becomes 0. The tool type is resolved only when type holds an object.
     */
    public Tool resolveTool(JSONObject jsonObject) throws JSONException {

        long id = jsonObject.optLong("id", 0L);
        String name = jsonObject.optString("name");
        JSONObject objToolType = jsonObject.optJSONObject("type");

        ToolType toolType = objToolType != null ? resolveToolType(objToolType) : null;

        String manufacturer = jsonObject.optString("manufacturer");
        String model = jsonObject.optString("model");
        String serialNumber = jsonObject.optString("serialNumber");
        String inventoryNumber = jsonObject.optString("inventoryNumber");
        String unit = jsonObject.optString("unit");
        String selectedUnit = jsonObject.optString("selectedUnit");
        // isNull is true both for a missing key and for a JSON null. In either case connectivity
        // stays null instead of becoming an empty string.
        String connectivity = !jsonObject.isNull("connectivity") ? jsonObject.optString("connectivity") : null;
        boolean enabled = jsonObject.optBoolean("enabled", true);

        boolean showSoftwareKeyboard = jsonObject.optBoolean("showSoftwareKeyboard", false);
        String bluetoothDeviceAddress = jsonObject.optString("bluetoothDeviceAddress");
        String bluetoothDeviceName = jsonObject.optString("bluetoothDeviceName");
        boolean isTempTool = jsonObject.optBoolean("isTempTool");

        return new Tool(id, name, enabled, toolType, manufacturer, model, serialNumber, inventoryNumber, unit, selectedUnit, connectivity, showSoftwareKeyboard, bluetoothDeviceAddress, bluetoothDeviceName, isTempTool);
    }

    /**
     * Streaming counterpart of the JSONObject overload, reading the same keys. A null precision
     * entry is skipped and stays null. id defaults to -1 and name to null when absent.
     */
    private ToolType resolveToolType(JsonReader reader) throws IOException {

        reader.beginObject();

        long id = -1L;
        String name = null;
        ToolPrecisionRange toolPrecisionRangeMm = null;
        ToolPrecisionRange toolPrecisionRangeMicron = null;
        ToolPrecisionRange toolPrecisionRangeInch = null;
        ToolPrecisionRange toolPrecisionRangeMils = null;
        ToolPrecisionRange toolPrecisionRangeDegree = null;
        ToolPrecisionRange toolPrecisionRangeNm = null;
        ToolPrecisionRange toolPrecisionRangeFtlb = null;
        ToolPrecisionRange toolPrecisionRangeKg = null;
        ToolPrecisionRange toolPrecisionRangeG = null;
        ToolPrecisionRange toolPrecisionRangeLb = null;
        ToolPrecisionRange toolPrecisionRangeOz = null;

        while (reader.hasNext()) {
            String propertyName = reader.nextName();

            if (propertyName.equals("id")) {
                id = reader.nextLong();
            } else if (propertyName.equals("name")) {
                name = reader.nextString();
            } else if (propertyName.equals("mm") && reader.peek() != JsonToken.NULL) {
                toolPrecisionRangeMm = reslovePrecisionRange(reader);
            } else if (propertyName.equals("micron") && reader.peek() != JsonToken.NULL) {
                toolPrecisionRangeMicron = reslovePrecisionRange(reader);
            } else if (propertyName.equals("inch") && reader.peek() != JsonToken.NULL) {
                toolPrecisionRangeInch = reslovePrecisionRange(reader);
            } else if (propertyName.equals("mils") && reader.peek() != JsonToken.NULL) {
                toolPrecisionRangeMils = reslovePrecisionRange(reader);
            } else if (propertyName.equals("deg") && reader.peek() != JsonToken.NULL) {
                toolPrecisionRangeDegree = reslovePrecisionRange(reader);
            } else if (propertyName.equals("nm") && reader.peek() != JsonToken.NULL) {
                toolPrecisionRangeNm = reslovePrecisionRange(reader);
            } else if (propertyName.equals("ftlb") && reader.peek() != JsonToken.NULL) {
                toolPrecisionRangeFtlb = reslovePrecisionRange(reader);
            } else if (propertyName.equals("kg") && reader.peek() != JsonToken.NULL) {
                toolPrecisionRangeKg = reslovePrecisionRange(reader);
            } else if (propertyName.equals("g") && reader.peek() != JsonToken.NULL) {
                toolPrecisionRangeG = reslovePrecisionRange(reader);
            } else if (propertyName.equals("lb") && reader.peek() != JsonToken.NULL) {
                toolPrecisionRangeLb = reslovePrecisionRange(reader);
            } else if (propertyName.equals("oz") && reader.peek() != JsonToken.NULL) {
                toolPrecisionRangeOz = reslovePrecisionRange(reader);
            } else {
                reader.skipValue();
            }
        }

        reader.endObject();

        ToolType toolType = new ToolType(id, name,
                toolPrecisionRangeMm,
                toolPrecisionRangeMicron,
                toolPrecisionRangeInch,
                toolPrecisionRangeMils,
                toolPrecisionRangeDegree,
                toolPrecisionRangeNm,
                toolPrecisionRangeFtlb,
                toolPrecisionRangeKg,
                toolPrecisionRangeG,
                toolPrecisionRangeLb,
                toolPrecisionRangeOz
        );
        return toolType;
    }

    /**
     * Returns null for a null object. id and name are required, and getLong or getString throws
     * JSONException when either is missing. optJSONObject yields null for a unit key that is
     * absent or not an object, so that unit's range stays null.
     */
    private ToolType resolveToolType(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }
        long id = jsonObject.getLong("id");
        String name = jsonObject.getString("name");

        JSONObject jsonObject1 = jsonObject.optJSONObject("mm");
        ToolPrecisionRange toolPrecisionRangeMm = jsonObject1 != null ? reslovePrecisionRange(jsonObject1) : null;

        JSONObject jsonObject2 = jsonObject.optJSONObject("micron");
        ToolPrecisionRange toolPrecisionRangeMicron = jsonObject2 != null ? reslovePrecisionRange(jsonObject2) : null;

        JSONObject jsonObject3 = jsonObject.optJSONObject("inch");
        ToolPrecisionRange toolPrecisionRangeInch = jsonObject3 != null ? reslovePrecisionRange(jsonObject3) : null;

        JSONObject jsonObject4 = jsonObject.optJSONObject("mils");
        ToolPrecisionRange toolPrecisionRangeMils = jsonObject4 != null ? reslovePrecisionRange(jsonObject4) : null;

        JSONObject jsonObject5 = jsonObject.optJSONObject("deg");
        ToolPrecisionRange toolPrecisionRangeDeg = jsonObject5 != null ? reslovePrecisionRange(jsonObject5) : null;

        JSONObject jsonObject6 = jsonObject.optJSONObject("nm");
        ToolPrecisionRange toolPrecisionRangeNm = jsonObject6 != null ? reslovePrecisionRange(jsonObject6) : null;

        JSONObject jsonObject7 = jsonObject.optJSONObject("ftlb");
        ToolPrecisionRange toolPrecisionRangeFtlbObj = jsonObject7 != null ? reslovePrecisionRange(jsonObject7) : null;

        JSONObject jsonObject8 = jsonObject.optJSONObject("kg");
        ToolPrecisionRange toolPrecisionRangeKgObj = jsonObject8 != null ? reslovePrecisionRange(jsonObject8) : null;

        JSONObject jsonObject9 = jsonObject.optJSONObject("g");
        ToolPrecisionRange toolPrecisionRangeGObj = jsonObject9 != null ? reslovePrecisionRange(jsonObject9) : null;

        JSONObject jsonObject10 = jsonObject.optJSONObject("lb");
        ToolPrecisionRange toolPrecisionRangeLbObj = jsonObject10 != null ? reslovePrecisionRange(jsonObject10) : null;

        JSONObject jsonObject11 = jsonObject.optJSONObject("oz");
        ToolPrecisionRange toolPrecisionRangeOzObj = jsonObject11 != null ? reslovePrecisionRange(jsonObject11) : null;

        ToolType toolType = new ToolType(id, name,
                toolPrecisionRangeMm,
                toolPrecisionRangeMicron,
                toolPrecisionRangeInch,
                toolPrecisionRangeMils,
                toolPrecisionRangeDeg,
                toolPrecisionRangeNm,
                toolPrecisionRangeFtlbObj,
                toolPrecisionRangeKgObj,
                toolPrecisionRangeGObj,
                toolPrecisionRangeLbObj,
                toolPrecisionRangeOzObj
        );
        return toolType;
    }

    /**
     * Returns null unless both values were read. -1 doubles as the missing marker, so
     * {"precision":-1,"range":10} is also treated as absent. {"precision":3,"range":10} gives a
     * range with precision 3 and range 10.
     */
    private ToolPrecisionRange reslovePrecisionRange(JsonReader reader) throws IOException {

        reader.beginObject();

        int precision = -1;
        int range = -1;

        while (reader.hasNext()) {
            String propertyName = reader.nextName();

            if (propertyName.equals("precision") && reader.peek() != JsonToken.NULL) {
                precision = reader.nextInt();
            } else if (propertyName.equals("range") && reader.peek() != JsonToken.NULL) {
                range = reader.nextInt();
            } else {
                reader.skipValue();
            }
        }

        reader.endObject();

        if (precision != -1 && range != -1) {
            return new ToolPrecisionRange(precision, range);
        } else {
            return null;
        }
    }

    /**
     * Returns null when either key is missing or null. Unlike the JsonReader version, an explicit
     * -1 here is kept as a real value.
     */
    private ToolPrecisionRange reslovePrecisionRange(JSONObject jsonObject) throws JSONException {
        if (!jsonObject.has("precision") || !jsonObject.has("range") ||
                jsonObject.isNull("precision") || jsonObject.isNull("range")) {
            return null;
        }

        int precision = jsonObject.getInt("precision");
        int range = jsonObject.getInt("range");

        return new ToolPrecisionRange(precision, range);
    }
    /**
     * Parses a JSON array string of manufacturers. id, name and products are required. description
     * becomes an empty string when absent, and a missing accessories array gives an empty list.
     * Any failure is rethrown unchecked.
     */
    public ArrayList resolveSupportedManufacturers(String arrayResponse) {

        try {
            JSONArray jsonArrayManufacturers = new JSONArray(arrayResponse);
            ArrayList result = new ArrayList();

            for (int i = 0; i < jsonArrayManufacturers.length(); i++) {
                JSONObject jsonObjectManufacturer = jsonArrayManufacturers.getJSONObject(i);

                long id = jsonObjectManufacturer.getLong("id");
                String name = jsonObjectManufacturer.getString("name");
                String description = jsonObjectManufacturer.optString("description");
                ArrayList products = resolveSupportedProducts(jsonObjectManufacturer.getJSONArray("products"));
                ArrayList accessories = resolveSupportedAccessories(jsonObjectManufacturer.optJSONArray("accessories"));


                SupportedManufacturer manufacturer = new SupportedManufacturer();
                manufacturer.setId(id);
                manufacturer.setName(name);
                manufacturer.setDescription(description);
                manufacturer.setProducts(products);
                manufacturer.setAccessories(accessories);

                result.add(manufacturer);
            }

            return result;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * id, name and measurementUnits are required. The unit string goes through
     * MeasurementUnit.getByValue, and the tool type is resolved only when toolType is an object.
     */
    private ArrayList resolveSupportedProducts(JSONArray jsonArrayProducts) throws JSONException {

        ArrayList result = new ArrayList();

        for (int i = 0; i < jsonArrayProducts.length(); i++) {
            JSONObject jsonObjectProduct = jsonArrayProducts.getJSONObject(i);

            long id = jsonObjectProduct.getLong("id");
            String name = jsonObjectProduct.getString("name");
            String description = jsonObjectProduct.optString("description");
            String measurementUnits = jsonObjectProduct.getString("measurementUnits");
            JSONObject objToolType = jsonObjectProduct.optJSONObject("toolType");

            SupportedProduct product = null;
            product = new SupportedProduct(id, name, description,
                    (objToolType != null)? resolveToolType(objToolType) : null,
                    MeasurementUnit.getByValue(measurementUnits));

            result.add(product);
        }

        return result;
    }

    /**
     * A null array yields an empty list. Each accessory needs id, name and connectivity.
     * Connectivity.valueOf throws IllegalArgumentException for an unknown name, and that exception
     * reaches the caller through sneakyThrow.
     */
    private ArrayList resolveSupportedAccessories(JSONArray jsonArrayAccessories) throws JSONException {

        ArrayList result = new ArrayList();

        if (jsonArrayAccessories != null) {
            for (int i = 0; i < jsonArrayAccessories.length(); i++) {
                JSONObject jsonObjectAccessory = jsonArrayAccessories.getJSONObject(i);

                long id = jsonObjectAccessory.getLong("id");
                String name = jsonObjectAccessory.getString("name");
                String description = jsonObjectAccessory.optString("description");
                JSONArray jsonArraySupportVideos = jsonObjectAccessory.optJSONArray("supportVideos");
                List supportVideos = resolveSupportVideos(jsonArraySupportVideos);
                String connectivity = jsonObjectAccessory.getString("connectivity");

                result.add(new SupportedAccessory(id,
                        name,
                        description,
                        supportVideos,
                        Connectivity.valueOf(connectivity)));
            }
        }

        return result;
    }


    /**
     * A null array yields an empty list. Missing ids default to 0 through optLong, and a missing
     * video id becomes an empty string.
     */
    private List resolveSupportVideos(JSONArray jsonArraySupportVideos) throws JSONException {
        List result = new ArrayList();

        if (jsonArraySupportVideos != null) {
            for (int i = 0; i < jsonArraySupportVideos.length(); i++) {
                JSONObject jsonObjectSupportVideos = jsonArraySupportVideos.getJSONObject(i);

                long toolTypeId = jsonObjectSupportVideos.optLong("toolTypeId");
                long accessoryId = jsonObjectSupportVideos.optLong("accessoryId");
                String youtubeId = jsonObjectSupportVideos.optString("youtubeId");

                result.add(new SupportVideo(toolTypeId, accessoryId, youtubeId));
            }
        }

        return result;
    }

    /**
     * Keeps an entry only when it has a positive fieldId and a non-null value. For example,
     * {"fieldId":0,"value":"x"} is dropped. Entries are collected in a HashSet, so duplicates
     * collapse according to FilterValue's equals and hashCode.
     */
    private Set resolveDimensionsFilter(JsonReader reader) throws IOException {

        Set result = new HashSet();

        reader.beginArray();

        while (reader.hasNext()) {
            reader.beginObject();

            int id = 0;
            String value = null;

            while (reader.hasNext()) {
                String propertyName = reader.nextName();
                if (propertyName.equals("fieldId")) {
                    id = reader.nextInt();
                } else if (propertyName.equals("value")) {
                    value = reader.nextString();
                } else {
                    reader.skipValue();
                }
            }

            reader.endObject();

            if (id > 0 && value != null) {
                result.add(new FilterValue(id, value));
            }
        }

        reader.endArray();

        return result;
    }

    /**
     * A null or empty set writes neither the key nor an array. On reading, the step's filter then
     * stays null.
     */
    private void writeDimensionsFilter(JsonWriter writer, Set filter) throws IOException {
        if (filter != null && filter.size() > 0) {
            writer.name("dimensionsFilter");
            writer.beginArray();

            for (Iterator it = filter.iterator(); it.hasNext();) {
                FilterValue value = (FilterValue)it.next();
                writer.beginObject();

                writer.name("fieldId").value(value.getId());
                writer.name("value").value(value.getValue());

                writer.endObject();
            }

            writer.endArray();
        }
    }

    /**
     * Expands destBounds to the union with bounds. Starting from the inverted initial rectangle,
     * element bounds (10,20,30,40) set it to (10,20,30,40). Adding (5,25,50,35) then gives
     * (5,20,50,40).
     */
    private static void setDrawingBounds(RectF destBounds, RectF bounds) {
        if (destBounds.left > bounds.left) {
            destBounds.left = bounds.left;
        }
        if (destBounds.right < bounds.right) {
            destBounds.right = bounds.right;
        }
        if (destBounds.top > bounds.top) {
            destBounds.top = bounds.top;
        }
        if (destBounds.bottom < bounds.bottom) {
            destBounds.bottom = bounds.bottom;
        }
    }

    /**
     * An empty date string yields null rather than a parse error. A fresh W3CDateFormat is created
     * for each call.
     */
    private static Date getDate(String text) throws ParseException {
        return Is.empty(text) ? null : new W3CDateFormat().parse(text);
    }

    // Rethrows a checked exception without declaring it in the caller's signature.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so no check happens and the original exception
        // object propagates unchanged. Callers write throw sneakyThrow(e) only to satisfy the
        // compiler.
        throw (T) thrown;
    }

    /**
     * Carries the units and scale out of resolveDrawingInfo, which can return only one value. All
     * four fields stay null until that method assigns them.
     */
    private class AdditionalDrawingInfo {

        public MeasurementUnit distUnit = null;
        public MeasurementUnit angleUnit = null;
        public Float xScale = null;
        public Float yScale = null;
    }
}
