/*
 * Holds the app-wide static state for the signed-in user: drawing wrappers, tools, tool types,
 * selected tools and custom fields, kept in step with per-owner SettingsStorage instances. For
 * businesses with multiple tools, onSignedIn starts a chain of server calls. The tools success
 * listener stores the tool list and then requests business settings. That listener merges server
 * tools with the locally saved selection, persists both, and notifies the loading listener. When
 * the in-memory lists are empty, the restore helpers rebuild the same state from storage so
 * lookups can run from saved data. The class also starts text-to-speech, tracks the started
 * Activity, and fills a shared custom dialog layout.
 */
package com.raldetia.mcaliper;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.util.JsonReader;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.raldetia.caliperdriver.MeasurementUnit;
import com.raldetia.mcaliper.exception.RaldeTiaException;
import com.raldetia.mcaliper.http.RaldeTiaApiCommunicator;
import com.raldetia.mcaliper.http.RaldeTiaApiCommunicatorFactory;
import com.raldetia.mcaliper.http.RaldeTiaServerApiResponseResolver;
import com.raldetia.mcaliper.http.GenericFailListener;
import com.raldetia.mcaliper.http.HttpAsyncTaskFailListener;
import com.raldetia.mcaliper.http.HttpAsyncTaskSuccessListener;
import com.raldetia.mcaliper.http.ImageDownloadListener;
import com.raldetia.mcaliper.manager.DrawingBackgroundImagesManager;
import com.raldetia.mcaliper.model.dto.BusinessSettings;
import com.raldetia.mcaliper.model.dto.Connectivity;
import com.raldetia.mcaliper.model.dto.CustomField;
import com.raldetia.mcaliper.model.dto.Drawing;
import com.raldetia.mcaliper.model.dto.DrawingWrapper;
import com.raldetia.mcaliper.model.dto.RaldeTiaUserWrapper;
import com.raldetia.mcaliper.model.dto.IImage;
import com.raldetia.mcaliper.model.dto.LotNumber;
import com.raldetia.mcaliper.model.dto.Tool;
import com.raldetia.mcaliper.model.dto.ToolType;
import com.raldetia.mcaliper.presenter.LoadingAfterLogin;
import com.raldetia.mcaliper.settings.SettingsStorage;
import com.raldetia.mcaliper.settings.SettingsStorageFactory;
import com.raldetia.mcaliper.util.Is;
import com.raldetia.mcaliper.view.activity.LoginActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.CharArrayReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Every field is static, so the state is shared by the whole process, and onCreate must have run
 * before any helper that reads context.
 */
public class MCaliperApplication extends Application {

    private static final String LOG_TAG = "MCaliperApplication";

    /**
     * Set to the application context at the start of onCreate. Static helpers that pass
     * MCaliperApplication.context to storage factories, communicators or getString depend on that
     * having happened.
     */
    private static Context context;
    /**
     * The most recently started Activity, or null when the tracked one has stopped.
     * signOutAndShowLogin skips navigation while this is null.
     */
    private static Activity activity;

    /**
     * Starts as an empty list from the static block below. The restore paths treat emptiness as
     * the signal to reload drawings from storage.
     */
    private static List drawingWrappers;

    /**
     * The full tool list from the server or from storage. It stays null until a sign-in chain, an
     * offline sign-in or a restore fills it.
     */
    private static List tools;
    private static List toolTypes;
    /**
     * When the business has multiple tools, this holds one entry per tool type. Otherwise it holds
     * a single entry at index 0, which the single-tool paths read directly.
     */
    private static List selectedTools;

    /**
     * Stays null until restoreCustomFields runs. restoreDrawingsFromSettingsStorage restores
     * custom fields only while this is still null.
     */
    private static ArrayList customFields;

    private static boolean shouldClearCustomFieldsBeforeMeasure;

    /**
     * The root storage, created lazily by getSettingsStorage with a null owner. Its getOwnerId
     * selects the per-user storage that the other methods write tools and fields to.
     */
    private static SettingsStorage settingsStorage;

    /**
     * Replaced on every onSignedIn call and may be null. It is told of completion when the
     * business settings step finishes, or of failure when either server step fails.
     */
    private static LoadingAfterLogin loadingListener;

    private static TextToSpeech textToSpeech;

    /**
     * Set by initTextToSpeechLanguage: the device locale when the device language is Japanese,
     * otherwise Locale.UK.
     */
    private static Locale textToSpeechLocale;

    /**
     * True only when the chosen speech locale's language matches the device language.
     */
    private static boolean isSupportedTextToSpeechLocale;

    /**
     * Created and registered at most once per Application instance by setupLangReceiver.
     */
    private BroadcastReceiver mLangReceiver = null;

    static {
        drawingWrappers = new ArrayList<>();
    }

    /**
     * First step of the post-login chain: it receives the tool list and then triggers the business
     * settings request.
     */
    private static HttpAsyncTaskSuccessListener toolsSuccessListener = new HttpAsyncTaskSuccessListener() {
        @Override
        public void onSuccess(Object result) {
            // The generic callback casts the result and dispatches to the typed overload below. A
            // result of any other type throws ClassCastException.
            onSuccess((List) result);
        }

        public void onSuccess(List tools) {
            // Stored before requesting business settings because the next listener passes
            // MCaliperApplication.tools to mergeTools.
            MCaliperApplication.tools = tools;
            try {
                // If building or sending this request throws, the exception is only recorded and
                // loadingListener is not told, so the loading state stays unresolved.
                new RaldeTiaApiCommunicatorFactory()
                    .getRaldeTiaServerApiCommunicator(MCaliperApplication.context)
                    .getBusinessSettings(toolTypesSuccessListener,
                                         toolTypesFailListener,
                                         null,
                                         settingsStorage.getAccessToken());
            }
            catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    };

    /**
     * Second step of the chain: it applies business settings, builds the selected tools and
     * finishes the initial loading.
     */
    private static HttpAsyncTaskSuccessListener toolTypesSuccessListener = new HttpAsyncTaskSuccessListener() {
        @Override
        public void onSuccess(Object result) {
            onSuccess((BusinessSettings) result);
        }

        public void onSuccess(BusinessSettings businessSettings) {
            MCaliperApplication.toolTypes = businessSettings.getToolTypes();
            shouldClearCustomFieldsBeforeMeasure = businessSettings.shouldClearCustomFieldsBeforeMeasure();

            // Looks up the per-owner storage using the owner id of the root storage, so the flags
            // and tool lists below are stored per user.
            SettingsStorage settingsStorage = getSettingsStorage(MCaliperApplication.context,
                                                                 MCaliperApplication.settingsStorage.getOwnerId());
            settingsStorage.setHasMultipleTools(businessSettings.getBusinessType().hasTools());
            settingsStorage.setShouldClearCustomFieldsBeforeMeasure(shouldClearCustomFieldsBeforeMeasure);

            try {
                settingsStorage.setToolTypes(MCaliperApplication.toolTypes);

                // Multiple-tool businesses merge server tools into the saved selection. Others
                // keep or create the single entry that initTools manages.
                if (businessSettings.getBusinessType().hasTools()) {
                    MCaliperApplication.selectedTools = mergeTools(MCaliperApplication.tools,
                                                                   settingsStorage.getSelectedTools(),
                                                                   MCaliperApplication.toolTypes);
                } else {
                    MCaliperApplication.selectedTools = initTools(businessSettings.getToolTypes());
                }
                // Both lists are persisted after the selection is built. If setToolTypes or either
                // merge step throws, nothing after it runs and the listener is not notified.
                settingsStorage.setSelectedTools(MCaliperApplication.selectedTools);
                settingsStorage.setTools(MCaliperApplication.tools);

                // The completion callback is reached only when every storage write above
                // succeeded.
                if (loadingListener != null) {
                    loadingListener.onInitialLoadingCompleted();
                }
            }
            catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    };

    /**
     * Both failure paths first let GenericFailListener do its default handling, then report the
     * failed initial loading. The business settings step uses an identical listener below.
     */
    private static GenericFailListener toolsFailListener = new GenericFailListener(MCaliperApplication.class.getSimpleName()) {
        public void onRaldeTiaException(RaldeTiaException exception) {
            super.onRaldeTiaException(exception);
            if (loadingListener != null) {
                loadingListener.onInitialLoadingFailed();
            }
        }

        public void onNoConnection(boolean isNoInternet) {
            super.onNoConnection(isNoInternet);
            if (loadingListener != null) {
                loadingListener.onInitialLoadingFailed();
            }
        }
    };

    private static GenericFailListener toolTypesFailListener = new GenericFailListener(MCaliperApplication.class.getSimpleName()) {
        public void onRaldeTiaException(RaldeTiaException exception) {
            super.onRaldeTiaException(exception);
            if (loadingListener != null) {
                loadingListener.onInitialLoadingFailed();
            }
        }

        public void onNoConnection(boolean isNoInternet) {
            super.onNoConnection(isNoInternet);
            if (loadingListener != null) {
                loadingListener.onInitialLoadingFailed();
            }
        }
    };

    /**
     * Builds the selection from the saved selection in two passes. Example with types [A,B,C]:
     * saved t1 of A is still enabled on the server, and saved t2 of B is disabled. Pass one keeps
     * t1, updated from the server copy, and marks index 0. Pass two handles B and C. If B has
     * exactly one server tool, that tool is added. If C has two, an enabled placeholder with an
     * empty name is added. Note that pass two reads the static tools field through getTools, not
     * the tools argument.
     */
    private static List mergeTools(List tools, List toolsFromSettings, List toolTypes) {
        List ret = new ArrayList();
        Set toolTypesMerged = new HashSet<>();

        for (Object toolFromSettingsObj : toolsFromSettings) {
            Tool toolFromSettings = (Tool) toolFromSettingsObj;

            // A temporary tool is kept as saved and does not mark its type index.
            if (toolFromSettings.isTempTool()) {
                //The tool is created as temporary and we don't have anything to merge here.
                ret.add(toolFromSettings);
                continue;
            }

            // Both lookups rely on equals of ToolType and Tool. A result of -1 means the saved
            // tool or its type is no longer in the server lists.
            int i_tt = toolTypes.indexOf(toolFromSettings.getType());
            int i_t = tools.indexOf(toolFromSettings);
            // A saved tool that is missing on the server or disabled there is dropped here. Its
            // type index stays unmarked, so pass two picks a replacement for that type.
            if (i_t >= 0 && ((Tool) tools.get(i_t)).isEnabled()) {
                //The tool still exists on the server and it is enabled.
                //Merge the current properties stored locally with the updated
                //properties from the server.
                toolFromSettings.mergeFrom((Tool) tools.get(i_t), true);
                ret.add(toolFromSettings);
                //Add the index of the merged tool type to keep track.
                if (i_tt >= 0) {
                    toolTypesMerged.add(i_tt);
                }
            }
        }

        // Types with at least one merged saved tool are skipped. Every other type is filled from
        // the server tool list.
        for (int i = 0; i < toolTypes.size(); ++i) {
            if (!toolTypesMerged.contains(i)) {
                //We couldn't merge for this tool type.
                List toolsOfType = getTools((ToolType) toolTypes.get(i));
                // A type with no server tools adds nothing, so the result can have fewer entries
                // than toolTypes.
                if (!toolsOfType.isEmpty()) {
                    if (toolsOfType.size() == 1) {
                        Tool toolOfType = (Tool) toolsOfType.get(0);
                        // Only MM, INCH and DEG units are copied into the selected unit. A tool
                        // with any other unit keeps its current selected unit.
                        if (toolOfType.getUnit() == MeasurementUnit.MM ||
                            toolOfType.getUnit() == MeasurementUnit.INCH ||
                            toolOfType.getUnit() == MeasurementUnit.DEG) {
                            toolOfType.setSelectedUnit(toolOfType.getUnit());
                        }
                        ret.add(toolOfType);
                    } else {
                        //The current tool type has multiple tools.
                        //There is no way to know which tool of the type we should select
                        //as default. Therefore, we are adding an empty placeholder.
                        Tool emptyTool = new Tool();
                        emptyTool.setType((ToolType) toolTypes.get(i));
                        emptyTool.setName("");
                        emptyTool.setEnabled(true);
                        ret.add(emptyTool);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Ensures the single-tool mode has exactly one selected entry. The saved list is cleared when
     * it has more than one entry, or when its only entry has a non-null unit and is not a fake
     * tool. Examples: a saved fake tool is kept; a saved real tool with a unit is cleared; a
     * single entry with a null unit is kept. An empty list then receives a new enabled Tool, which
     * is persisted.
     */
    private static List initTools(List toolTypes) {
        //The business has no multiple tools,
        //so a single fake tool with no name is used.
        SettingsStorage settingsStorage = getSettingsStorage(MCaliperApplication.context,
                                                             MCaliperApplication.settingsStorage.getOwnerId());
        List selectedTools = settingsStorage.getSelectedTools();
        if (selectedTools.size() > 1 || (!selectedTools.isEmpty()) &&
                (((Tool) selectedTools.get(0)).getUnit() != null) &&
                !((Tool) selectedTools.get(0)).isFakeTool()) {
            //Clear the selection unless it is a single fake tool
            selectedTools.clear();
        }
        if (selectedTools.isEmpty()) {
            Tool fakeTool = new Tool();
            fakeTool.setEnabled(true);
            selectedTools.add(fakeTool);
            settingsStorage.setSelectedTools(selectedTools);
        }
        return selectedTools;
    }

    /**
     * Applies a tool edit to the selection and persists it. A tool without a type is ignored and
     * nothing is saved.
     */
    public static void mergeIntoSelectedTools(Tool tool) throws JSONException {
        if (tool.getType() == null) {
            return;
        }

        SettingsStorage settingsStorage = getSettingsStorage(MCaliperApplication.context,
                                                             MCaliperApplication.settingsStorage.getOwnerId());
        // A null selection means neither the sign-in chain nor a restore has run, so the selection
        // and tool types are loaded from storage first, falling back to empty lists.
        if (selectedTools == null) {
            //Initialize selected tools and tool types from settings
            selectedTools = settingsStorage.getSelectedTools();
            if (selectedTools == null) {
                selectedTools = new ArrayList();
            }
            if (toolTypes == null) {
                toolTypes = settingsStorage.getToolTypes();
                if (toolTypes == null) {
                    toolTypes = new ArrayList();
                }
            }
            // Without a loaded tool list, nothing exists to merge against. The empty list also
            // lets a temporary tool be appended below.
            if (tools == null) {
                tools = new ArrayList();
            } else {
                selectedTools = mergeTools(tools, selectedTools, toolTypes);
            }
        }

        if (settingsStorage.hasMultipleTools()) {
            // A newly created temporary tool replaces the selected entry with the same type id, or
            // is appended when no entry matches. It then stops being temporary and joins the
            // persisted tool list.
            if (tool.isTempTool()) {
                tool.setEnabled(true);
                //Add newly created tool to the selected ones and to the list of real tools
                boolean isReplaced = false;
                //Check if there is tool with the same type that should be replaced
                for (int i = 0; i < selectedTools.size(); ++i) {
                    if (((Tool) selectedTools.get(i)).getType().getId() == tool.getType().getId()) {
                        selectedTools.set(i, tool);
                        isReplaced = true;
                        break;
                    }
                }
                if (!isReplaced) {
                    selectedTools.add(tool);
                }
                tool.setTempTool(false);
                tools.add(tool);
                settingsStorage.setTools(tools);
            } else {
                for (Object selectedToolObj : selectedTools) {
                    Tool selectedTool = (Tool) selectedToolObj;
                    if (selectedTool.getType().getId() == tool.getType().getId()) {
                        selectedTool.mergeFrom(tool, false);
                        break;
                    }
                }
            }
        } else {
            //Merge into the only selected tool
            ((Tool) selectedTools.get(0)).mergeFrom(tool, false);
        }
        // Reached by every path except the early return for a typeless tool.
        settingsStorage.setSelectedTools(selectedTools);
    }

    /**
     * Linear search by id. Returns null when tool types are not loaded or no id matches.
     */
    public static ToolType getToolTypeById(long toolTypeId) {
        if (toolTypes != null) {
            for (Object toolTypeObj : toolTypes) {
                ToolType toolType = (ToolType) toolTypeObj;
                if (toolType.getId() == toolTypeId) {
                    return toolType;
                }
            }
        }
        return null;
    }

    public static Tool getSelectedTool() {
        return selectedTools.isEmpty() ? null : (Tool) selectedTools.get(0);
    }

    /**
     * In single-tool mode the one selected entry is returned whatever the requested type.
     * Otherwise the type is matched with equals.
     */
    public static Tool getSelectedTool(ToolType toolType) {
        SettingsStorage settingsStorage = getSettingsStorage(MCaliperApplication.context, MCaliperApplication.settingsStorage.getOwnerId());
        if (!settingsStorage.hasMultipleTools()) {
            return selectedTools == null || selectedTools.isEmpty() ? null : (Tool) selectedTools.get(0);
        }

        if (selectedTools != null) {
            //It is possible to return null if the tool type is invalid anymore e.g. deleted
            for (Object obj : selectedTools) {
                Tool tool = (Tool) obj;
                if (tool.getType().equals(toolType)) {
                    return tool;
                }
            }
        }

        return null;
    }

    /**
     * Matches on tool id alone, without considering the business mode.
     */
    public static Tool getSelectedTool(long toolId) {
        if (selectedTools != null) {
            for (Object selectedToolObj : selectedTools) {
                Tool selectedTool = (Tool) selectedToolObj;
                if (selectedTool.getId() == toolId) {
                    return selectedTool;
                }
            }
        }
        return null;
    }

    public static boolean hasToolTypes() {
        return toolTypes != null && !toolTypes.isEmpty();
    }

    public static List getDrawingWrappers() {
        return drawingWrappers;
    }

    /**
     * Joins drawing ids with commas, for example ids 4 and 9 give "4,9". With no drawings the
     * result is an empty string.
     */
    public static String getDrawingWrappersAsString() {
        StringBuilder sb = new StringBuilder();
        Iterator drawingWrappersIterator = drawingWrappers.iterator();
        while (drawingWrappersIterator.hasNext()) {
            DrawingWrapper drawingWrapper = (DrawingWrapper) drawingWrappersIterator.next();
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(drawingWrapper.getDrawing().getId());
        }
        return sb.toString();
    }

    /**
     * Restores drawings on a background thread and then posts runOnUi to the activity's UI thread.
     * The weak reference lets the activity be collected while the thread runs; in that case
     * runOnUi is dropped.
     */
    public static void reinitDrawingWrappers(Activity activity, Runnable runOnUi) {
        WeakReference activityRef = new WeakReference(activity);
        new Thread(new Runnable() {
            public void run() {
                // Restores only when no drawings are in memory, loading tools first when they are
                // missing. runOnUi is posted either way.
                if (drawingWrappers.isEmpty()) {
                    if (tools == null || tools.isEmpty()) {
                        try {
                            restoreToolsFromSettingsStorage(settingsStorage);
                        }
                        catch (JSONException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            Log.e(LOG_TAG, "Error reading tools from settings storage.", e);
                        }
                    }
                    restoreDrawingsFromSettingsStorage(settingsStorage);
                }
                Activity activity = (Activity) activityRef.get();
                if (activity != null) {
                    activity.runOnUiThread(runOnUi);
                }
            }
        }).start();
    }

    /**
     * Same lazy restore as reinitDrawingWrappers, but synchronous on the caller's thread, followed
     * by a linear search by drawing id. Returns null when no wrapper matches.
     */
    public static DrawingWrapper getDrawingWrapperById(SettingsStorage settingsStorage, long drawingId) {
        if (drawingWrappers.isEmpty()) {
            if (getTools() == null || getTools().isEmpty()) {
                try {
                    restoreToolsFromSettingsStorage(settingsStorage);
                }
                catch (JSONException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.e(LOG_TAG, "Error reading tools from settings storage.", e);
                }
            }
            restoreDrawingsFromSettingsStorage(settingsStorage);
        }
        Iterator drawingWrappersIterator = drawingWrappers.iterator();
        DrawingWrapper drawingWrapper;
        while (drawingWrappersIterator.hasNext()) {
            drawingWrapper = (DrawingWrapper) drawingWrappersIterator.next();
            if (drawingWrapper.getDrawing().getId() == drawingId) {
                return drawingWrapper;
            }
        }
        return null;
    }

    /**
     * Replaces tools, tool types and the selection wholesale with the values saved in the owner's
     * storage, along with the custom-field flag.
     */
    private static void restoreToolsFromSettingsStorage(SettingsStorage settingsStorage) throws JSONException {
        SettingsStorage structuredServerSettingsStorage = getSettingsStorage(MCaliperApplication.context,
                                                                             settingsStorage.getOwnerId());
        tools = structuredServerSettingsStorage.getTools();
        toolTypes = structuredServerSettingsStorage.getToolTypes();
        selectedTools = structuredServerSettingsStorage.getSelectedTools();
        shouldClearCustomFieldsBeforeMeasure = structuredServerSettingsStorage.shouldClearCustomFieldsBeforeMeasure();
    }

    /**
     * When no storage is passed in, a root storage is created only for this call; the static
     * settingsStorage field is not set here.
     */
    private static void restoreDrawingsFromSettingsStorage(SettingsStorage settingsStorage) {
        if (settingsStorage == null) {
            try {
                settingsStorage = new SettingsStorageFactory(context).getSettingsStorage();
            }
            catch (Exception e) {
                Log.e(LOG_TAG, "Error creating settings storage.", e);
                FirebaseCrashlytics.getInstance().log("Error creating settings storage when restoring drawing wrappers.");
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        if (settingsStorage != null) {
            SettingsStorage structuredServerSettingsStorage = getSettingsStorage(context, settingsStorage.getOwnerId());
            if (structuredServerSettingsStorage != null) {
                try {
                    RaldeTiaUserWrapper userWrapper = structuredServerSettingsStorage.readUserWrapper();
                    // When the stored user has no drawing list, the current in-memory list is
                    // kept.
                    if (userWrapper != null && userWrapper.getDrawingWrappers() != null) {
                        drawingWrappers = userWrapper.getDrawingWrappers();
                    }
                    // Custom fields are restored only once, so values already in memory are not
                    // overwritten by stored ones.
                    if (customFields == null) {
                        restoreCustomFields(userWrapper, structuredServerSettingsStorage);
                    }
                }
                catch (Exception e) {
                    Log.e(LOG_TAG, "Error reading drawings from settings storage.", e);
                    FirebaseCrashlytics.getInstance().log("Error reading drawings from settings storage when restoring drawing wrappers.");
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    /**
     * Searches only what is in memory without restoring first, so this returns null before
     * drawings are loaded.
     */
    public static Drawing getDrawingById(long drawingId) {
        Iterator drawingWrappersIterator = drawingWrappers.iterator();

        DrawingWrapper drawingWrapper;
        while (drawingWrappersIterator.hasNext()) {
            drawingWrapper = (DrawingWrapper) drawingWrappersIterator.next();
            if (drawingWrapper.getDrawing().getId() == drawingId) {
                return drawingWrapper.getDrawing();
            }
        }

        return null;
    }

    private static ImageDownloadListener imageDownloadListener = new ImageDownloadListener() {
        @Override
        public void onImageDownloaded(IImage img, URL imgUrl, String drawingId) {
            int did = Integer.parseInt(drawingId);

            Iterator drawingWrappersIterator = drawingWrappers.iterator();

            while (drawingWrappersIterator.hasNext()) {
                DrawingWrapper drw_wr = (DrawingWrapper) drawingWrappersIterator.next();
                if (drw_wr.getDrawing().getId() == did) {
                    return;
                }
            }
        }
    };

    /**
     * Replaces the list and requests background images for image and SVG drawings. The image
     * manager is created at most once per call, and only when such a drawing exists. If its
     * construction throws, no images are requested for any drawing.
     */
    public static void setDrawingWrappers(List wrappers) {
        drawingWrappers = wrappers;

        DrawingBackgroundImagesManager imagesManager = null;
        if (wrappers != null) {
            Iterator wrappersIterator = wrappers.iterator();

            DrawingWrapper drawingWrapper;
            while (wrappersIterator.hasNext()) {
                drawingWrapper = (DrawingWrapper) wrappersIterator.next();
                if (drawingWrapper.getDrawing().getFileType() == Drawing.FileType.IMAGE_FILE
                    || drawingWrapper.getDrawing().getFileType() == Drawing.FileType.SVG_FILE) {
                    if (imagesManager == null) {
                        try {
                            imagesManager = new DrawingBackgroundImagesManager(context, imageDownloadListener);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (imagesManager != null) {
                        // The drawing id is passed as a string key, and the last argument tells
                        // the manager whether the file is SVG.
                        imagesManager.getDrawingBackgroundImage(drawingWrapper,
                                                                String.valueOf(drawingWrapper.getDrawing().getId()),
                                                                drawingWrapper.getDrawing().getFileType() == Drawing.FileType.SVG_FILE);
                    }
                }
            }
        }
    }

    /**
     * Null until restoreCustomFields has run.
     */
    public static ArrayList getCustomFields() {
        return customFields;
    }

    public static List getSelectedTools() {
        return selectedTools;
    }

    /**
     * Returns only valid tools with Bluetooth or Bluetooth Lanrelin connectivity. The result is
     * empty, not null, before tools are loaded.
     */
    public static List getSelectedValidBLETools() {
        List validBLETools = new ArrayList();
        if (selectedTools == null) {
            return validBLETools;
        }

        Iterator selectedToolsIterator = selectedTools.iterator();
        Tool tool;
        while (selectedToolsIterator.hasNext()) {
            tool = (Tool) selectedToolsIterator.next();
            if (tool.isValid()
                && (tool.getConnectivity() == Connectivity.bluetooth
                    || tool.getConnectivity() == Connectivity.bluetooth_lanrelin)) {
                validBLETools.add(tool);
            }
        }
        return validBLETools;
    }

    public static List getTools() {
        return tools;
    }

    /**
     * Filters the static tool list with ToolType.equals. The result is a new list, empty when
     * tools are not loaded.
     */
    public static List getTools(ToolType toolType) {
        List ret = new ArrayList();
        if (tools != null) {
            for (Object toolObj : tools) {
                Tool tool = (Tool) toolObj;
                if (tool.getType().equals(toolType)) {
                    ret.add(tool);
                }
            }
        }
        return ret;
    }

    /**
     * A null owner returns the cached root storage, created on first use. If creation fails, the
     * result is null and creation is retried on the next call. A non-null owner builds a new
     * storage on every call and returns null on failure.
     */
    public static SettingsStorage getSettingsStorage(Context context, Long ownerId) {
        if (ownerId == null) {
            if (settingsStorage == null) {
                try {
                    settingsStorage = new SettingsStorageFactory(context, null).getSettingsStorage();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return settingsStorage;
        }
        try {
            return new SettingsStorageFactory(context, ownerId)
                .getSettingsStorage();
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Signs in again from stored credentials, then retries the operation that needed a fresh
     * session. The credentials are read into locals before onSignedOut runs, and the success
     * listener uses those locals.
     */
    public static void signInAutomatically(RetryOperation retryOperation) throws MalformedURLException, ProtocolException {
        WeakReference operationRef = new WeakReference(retryOperation);

        RaldeTiaApiCommunicator apiCommunicator = new RaldeTiaApiCommunicatorFactory()
            .getRaldeTiaServerApiCommunicator(retryOperation.getContext());

        SettingsStorage settingsStorage = getSettingsStorage(retryOperation.getContext(), null);
        String username = settingsStorage.getUsername();
        String password = settingsStorage.getPassword();
        String refreshToken = settingsStorage.getRefreshToken();

        MCaliperApplication.onSignedOut(settingsStorage);

        // With neither a password nor a refresh token there is nothing to sign in with, so the
        // user is sent to the login screen.
        if (Is.empty(password) && Is.empty(refreshToken)) {
            //We shouldn't get here.
            //There is no password to sign in.
            //There is no refresh token to get new tokens with.
            MCaliperApplication.signOutAndShowLogin();
        } else {
            // On success the user is stored without a loading listener. The operation is retried
            // only if it is still reachable through the weak reference.
            HttpAsyncTaskSuccessListener signInTaskResultListener = new HttpAsyncTaskSuccessListener() {
                @Override
                public void onSuccess(Object result) {
                    onSuccess((RaldeTiaUserWrapper) result);
                }

                public void onSuccess(RaldeTiaUserWrapper result) {
                    onSignedIn(context, result, username, password, null);

                    RetryOperation retryOperation = (RetryOperation) operationRef.get();
                    if (retryOperation != null) {
                        retryOperation.retry();
                    }
                }
            };
            // Any sign-in failure ends the session and shows the login screen.
            HttpAsyncTaskFailListener signInTaskFailListener = new GenericFailListener(LOG_TAG, new Runnable() {
                @Override
                public void run() {
                    MCaliperApplication.signOutAndShowLogin();
                }
            });
            apiCommunicator.signInMobile(signInTaskResultListener,
                                         signInTaskFailListener,
                                         null,
                                         username,
                                         password,
                                         refreshToken,
                                         "2.7.27");
        }
    }

    /**
     * Offline counterpart of onSignedIn: it makes no server calls. For multiple-tool businesses,
     * tools are merged from the owner's saved lists; otherwise the current selection is left as it
     * is.
     */
    public static void onSignedInOffline(Context context, RaldeTiaUserWrapper user, String username, String password) {
        SettingsStorage settingsStorage = getSettingsStorage(context, null);
        SettingsStorage userSettingsStorage = getSettingsStorage(context, user.getOwnerId());

        setDrawingWrappers(user.getDrawingWrappers());
        restoreCustomFields(user, userSettingsStorage);

        settingsStorage.setLoggedIn(true);
        if (user.hasMultipleTools()) {
            try {
                tools = userSettingsStorage.getTools();
                toolTypes = userSettingsStorage.getToolTypes();
                selectedTools = mergeTools(tools,
                                           userSettingsStorage.getSelectedTools(),
                                           toolTypes);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saved values are merged into the user's fresh field definitions. An IOException is treated
     * as having no saved values, so the fresh fields are used unchanged.
     */
    private static void restoreCustomFields(RaldeTiaUserWrapper user, SettingsStorage userSettingsStorage) {
        ArrayList restoredCustomFieldValues = null;
        try {
            restoredCustomFieldValues = restoreCustomFieldValues(userSettingsStorage);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        customFields = (Is.empty(restoredCustomFieldValues)) ?
                            user.getCustomFields() :
                            mergeCustomFields(restoredCustomFieldValues, user.getCustomFields());
    }

    /**
     * Records the user's permissions, drawings and custom fields, marks the session logged in, and
     * for multiple-tool businesses starts the tools request. For other businesses nothing in this
     * class calls loadingListener after this.
     */
    public static void onSignedIn(Context context, RaldeTiaUserWrapper user, String username, String password, LoadingAfterLogin loadingListener) {
        MCaliperApplication.loadingListener = loadingListener;

        SettingsStorage settingsStorage = getSettingsStorage(context, null);
        SettingsStorage userSettingsStorage = getSettingsStorage(context, user.getOwnerId());

        userSettingsStorage.setAllowedToCreateTools(user.getPermissions());
        userSettingsStorage.setAllowedToMeasure(user.allowedToMeasure());
        setDrawingWrappers(user.getDrawingWrappers());
        restoreCustomFields(user, userSettingsStorage);

        // The user and credentials are stored only when the server returned an access token.
        // Otherwise only the server version is recorded.
        if (!Is.empty(user.getAccessToken())) {
            settingsStorage.setUser(user, username, password);
        } else {
            settingsStorage.setServerVersion(user.getServerVersion());
        }

        settingsStorage.addToUsernamesDictionary(username);
        settingsStorage.setLoggedIn(true);
        if (user.hasMultipleTools()) {
            //Tools are loaded only for businesses with multiple tools
            try {
                // The tools request uses the access token just stored above, so setUser must run
                // before it.
                new RaldeTiaApiCommunicatorFactory()
                    .getRaldeTiaServerApiCommunicator(context)
                    .getTools(toolsSuccessListener,
                              toolsFailListener,
                              null,
                              settingsStorage.getAccessToken());
            }
            catch (Exception e) {
                // A failure to start the request is only logged, and the loading listener is not
                // told.
                Log.e(LOG_TAG, "Error reading tools.", e);
            }
        }
    }

    public static TextToSpeech getTextToSpeechEngine() {
        return textToSpeech;
    }

    public static boolean isSupportedTextToSpeechLocale() {
        return isSupportedTextToSpeechLocale;
    }

    /**
     * Overload without a neutral button: passing 0 as the neutral text hides that button.
     */
    public static void setDialog(final View dialog, final ViewGroup rootView,
                                 int positiveText, final OnClickListener positiveListener,
                                 int negativeText, final OnClickListener negativeListener,
                                 int dialogTitle, int dialogMessage,
                                 final boolean isCancelable, Object... args) {
        setDialog(dialog, rootView,
                  positiveText, positiveListener,
                  negativeText, negativeListener,
                  0, null,
                  dialogTitle, dialogMessage,
                  isCancelable,
                  args);
    }

    /**
     * Resolves the message resource through the static application context before delegating.
     */
    public static void setDialog(final View dialog, final ViewGroup rootView, int positiveText, final OnClickListener positiveListener, int negativeText, final OnClickListener negativeListener, int neutralText, final OnClickListener neutralListener, int dialogTitle, int dialogMessage, final boolean isCancelable, Object... args) {
        setDialog(dialog,
                  rootView,
                  positiveText,
                  positiveListener,
                  negativeText,
                  negativeListener,
                  neutralText,
                  neutralListener,
                  dialogTitle,
                  context.getString(dialogMessage),
                  isCancelable,
                  args);
    }

    //Reusable dialog populator
    public static void setDialog(final View dialog, final ViewGroup rootView,
                                 int positiveText, final OnClickListener positiveListener,
                                 int negativeText, final OnClickListener negativeListener,
                                 int neutralText, final OnClickListener neutralListener,
                                 int dialogTitle, String dialogMessage,
                                 final boolean isCancelable, Object... args) {
        //Remove the dialog if it is already displayed
        if (dialog.getParent() != null) {
            // Detaching first lets the same view be shown again, since addView below needs a view
            // without a parent.
            rootView.removeView(dialog);
        }

        //Set the dialog in the list of cancelable dialogs
        dialog.setTag(R.id.tag_is_custom_dialog_cancelable, isCancelable);

        //Dismiss the dialog by tapping outside of it
        dialog.setOnClickListener(new OnClickListener() {
            // Tapping the dialog view outside its inner controls closes it only when it was made
            // cancelable.
            public void onClick(View view) {
                if (isCancelable) {
                    rootView.removeView(view);
                }
            }
        });

        //Set the dialog's title
        TextView dialogBigTitle = (TextView) dialog.findViewById(R.id.dialog_big_title);
        dialogBigTitle.setText(dialogTitle);

        //Set the dialog's message
        TextView dialogBigMessage = (TextView) dialog.findViewById(R.id.dialog_big_message);
        // MessageFormat runs only when arguments are given. For example, "Delete {0}?" with "Part
        // 1" gives "Delete Part 1?". Plain messages skip it, so their braces and single quotes are
        // shown as written.
        if (args.length == 0) {
            dialogBigMessage.setText(dialogMessage);
        } else {
            dialogBigMessage.setText(MessageFormat.format(dialogMessage, args));
        }

        // A text resource id of 0 hides the button. The negative click handler goes on the layout
        // itself, while the neutral and positive handlers go on inner button views.
        View negativeButtonLayout = dialog.findViewById(R.id.dialog_big_negative_button_layout);
        //Set the negative button if necessary
        if (negativeText != 0) {
            //Set the action when the negative button is clicked
            negativeButtonLayout.setOnClickListener(new OnClickListener() {
                // The caller's listener is optional here, and the dialog is removed after it runs.
                public void onClick(View view) {
                    if (negativeListener != null) {
                        negativeListener.onClick(view);
                    }
                    rootView.removeView(dialog);
                }
            });

            //Set the negative button's text
            TextView dialogBigNegativeButtonText = (TextView) negativeButtonLayout.findViewById(R.id.dialog_big_negative_button_text);
            dialogBigNegativeButtonText.setText(negativeText);

            negativeButtonLayout.setVisibility(View.VISIBLE);
        } else {
            negativeButtonLayout.setVisibility(View.GONE);
        }

        View neutralButtonLayout = dialog.findViewById(R.id.dialog_big_neutral_button_layout);
        //Set the neutral button if necessary
        if (neutralText != 0) {
            //Set the action when the neutral button is clicked
            dialog.findViewById(R.id.dialog_big_neutral_button).setOnClickListener(new OnClickListener() {
                // Same pattern as the negative button: run the optional listener, then remove the
                // dialog.
                public void onClick(View view) {
                    if (neutralListener != null) {
                        neutralListener.onClick(view);
                    }
                    rootView.removeView(dialog);
                }
            });

            //Set the neutral button's text
            TextView dialogBigNeutralButtonText = (TextView) neutralButtonLayout.findViewById(R.id.dialog_big_neutral_button_text);
            dialogBigNeutralButtonText.setText(neutralText);

            neutralButtonLayout.setVisibility(View.VISIBLE);
        } else {
            neutralButtonLayout.setVisibility(View.GONE);
        }

        View positiveButtonLayout = dialog.findViewById(R.id.dialog_big_positive_button_layout);
        //Set the positive button if necessary
        if (positiveText != 0) {
            //Set the action when the positive button is clicked
            dialog.findViewById(R.id.dialog_big_positive_button).setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    positiveListener.onClick(view);
                    rootView.removeView(dialog);
                }
            });

            //Set the positive button's text
            TextView dialogBigPositiveButtonText = (TextView) positiveButtonLayout.findViewById(R.id.dialog_big_positive_button_text);
            dialogBigPositiveButtonText.setText(positiveText);

            positiveButtonLayout.setVisibility(View.VISIBLE);
        } else {
            positiveButtonLayout.setVisibility(View.GONE);
        }

        //Add the dialog to the root layout for displaying it
        rootView.addView(dialog);
        // Made visible after being attached to the root view.
        dialog.setVisibility(View.VISIBLE);
    }

    //Reusable dialog populator
    public static void setDialog(final View dialog, final ViewGroup rootView,
                                 String positiveTextStr, final OnClickListener positiveListener,
                                 String negativeTextStr, final OnClickListener negativeListener,
                                 String neutralTextStr, final OnClickListener neutralListener,
                                 int dialogTitle, String dialogMessage,
                                 final boolean isCancelable, Object... args) {
        //Remove the dialog if it is already displayed
        if (dialog.getParent() != null) {
            // String overload of the populator above: a null button text hides that button,
            // whereas an int id of 0 does so in the other overload.
            rootView.removeView(dialog);
        }

        //Set the dialog in the list of cancelable dialogs
        dialog.setTag(R.id.tag_is_custom_dialog_cancelable, isCancelable);

        //Dismiss the dialog by tapping outside of it
        dialog.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (isCancelable) {
                    rootView.removeView(view);
                }
            }
        });

        //Set the dialog's title
        TextView dialogBigTitle = (TextView) dialog.findViewById(R.id.dialog_big_title);
        dialogBigTitle.setText(dialogTitle);

        //Set the dialog's message
        TextView dialogBigMessage = (TextView) dialog.findViewById(R.id.dialog_big_message);
        if (args.length == 0) {
            dialogBigMessage.setText(dialogMessage);
        } else {
            dialogBigMessage.setText(MessageFormat.format(dialogMessage, args));
        }

        // The same layout ids are used, so both overloads need the same dialog layout.
        View negativeButtonLayout = dialog.findViewById(R.id.dialog_big_negative_button_layout);
        //Set the negative button if necessary
        if (negativeTextStr != null) {
            //Set the action when the negative button is clicked
            negativeButtonLayout.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    if (negativeListener != null) {
                        negativeListener.onClick(view);
                    }
                    rootView.removeView(dialog);
                }
            });

            //Set the negative button's text
            TextView dialogBigNegativeButtonText = (TextView) negativeButtonLayout.findViewById(R.id.dialog_big_negative_button_text);
            dialogBigNegativeButtonText.setText(negativeTextStr);

            negativeButtonLayout.setVisibility(View.VISIBLE);
        } else {
            negativeButtonLayout.setVisibility(View.GONE);
        }

        View neutralButtonLayout = dialog.findViewById(R.id.dialog_big_neutral_button_layout);
        //Set the neutral button if necessary
        if (neutralTextStr != null) {
            //Set the action when the neutral button is clicked
            dialog.findViewById(R.id.dialog_big_neutral_button).setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    if (neutralListener != null) {
                        neutralListener.onClick(view);
                    }
                    rootView.removeView(dialog);
                }
            });

            //Set the neutral button's text
            TextView dialogBigNeutralButtonText = (TextView) neutralButtonLayout.findViewById(R.id.dialog_big_neutral_button_text);
            dialogBigNeutralButtonText.setText(neutralTextStr);

            neutralButtonLayout.setVisibility(View.VISIBLE);
        } else {
            neutralButtonLayout.setVisibility(View.GONE);
        }

        View positiveButtonLayout = dialog.findViewById(R.id.dialog_big_positive_button_layout);
        //Set the positive button if necessary
        if (positiveTextStr != null) {
            //Set the action when the positive button is clicked
            dialog.findViewById(R.id.dialog_big_positive_button).setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    positiveListener.onClick(view);
                    rootView.removeView(dialog);
                }
            });

            //Set the positive button's text
            TextView dialogBigPositiveButtonText = (TextView) positiveButtonLayout.findViewById(R.id.dialog_big_positive_button_text);
            dialogBigPositiveButtonText.setText(positiveTextStr);

            positiveButtonLayout.setVisibility(View.VISIBLE);
        } else {
            positiveButtonLayout.setVisibility(View.GONE);
        }

        //Add the dialog to the root layout for displaying it
        rootView.addView(dialog);
        dialog.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the first locale of the configuration's locale list.
     */
    private static Locale getCurrentLocale(Context context) {
        //Method for API level 24 and higher
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * Opens a mailto URI with the subject appended as a query parameter. If no app handles it, or
     * any other error occurs, a toast is shown when the static context is set, and the method
     * returns.
     */
    public static void openMailClient(Activity activity, String email, String emailSubject) {
        Intent emailIntent;
        try {
            emailIntent = new Intent(Intent.ACTION_VIEW);
            emailIntent.setData(Uri.parse("mailto:" + email + "?subject=" + emailSubject));
            activity.startActivity(emailIntent);
        }
        catch (ActivityNotFoundException e) {
            Log.e(LOG_TAG, "Cannot find email app.", e);
            if (getContext() != null) {
                Toast.makeText(getContext(), "No email application found.", Toast.LENGTH_LONG).show();
            }
            return;
        }
        catch (Throwable e) {
            Log.e(LOG_TAG, "Error opening email application.", e);
            if (getContext() != null) {
                Toast.makeText(getContext(), "Error opening email application.", Toast.LENGTH_LONG).show();
            }
            return;
        }
    }

    public static boolean shouldClearCustomFieldsBeforeMeasure() {
        return shouldClearCustomFieldsBeforeMeasure;
    }

    /**
     * Sends the tool's connectivity without a success listener. On failure the fail listener can
     * rerun this same method with the same storage and tool.
     */
    public static void saveToolConnectivity(final SettingsStorage settingsStorage, final Tool selectedTool) {
        try {
            final RaldeTiaApiCommunicator apiCommunicator = new RaldeTiaApiCommunicatorFactory().getRaldeTiaServerApiCommunicator(MCaliperApplication.getContext());
            GenericFailListener failListener = new GenericFailListener(LOG_TAG) {
                public void onRaldeTiaException(RaldeTiaException exception) {
                    super.onRaldeTiaException(exception);
                }

                public void onNoConnection(boolean isNoInternet) {
                    super.onNoConnection(isNoInternet);
                }
            };
            failListener.setRetryOperation(new RetryOperation() {
                @Override
                public void retry() {
                    saveToolConnectivity(settingsStorage, selectedTool);
                }

                @Override
                public Context getContext() {
                    return MCaliperApplication.context;
                }
            });
            apiCommunicator.saveToolConnectivity(null,
                                                 failListener,
                                                 selectedTool,
                                                 settingsStorage.getAccessToken());
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "Error saving tool connectivity.", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Registers a locale-change receiver at most once on this Application, so a change of device
     * language reapplies the speech language.
     */
    protected BroadcastReceiver setupLangReceiver() {
        if (mLangReceiver == null) {
            mLangReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context arg0, Intent intent) {
                    initTextToSpeechLanguage();
                }

            };
            IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
            registerReceiver(mLangReceiver, filter);
        }

        return mLangReceiver;
    }

    /**
     * Examples: for a device in ja_JP, the locale stays ja_JP and is supported; for en_US, UK
     * English is used and is supported; for fr_FR, UK English is used and the supported flag is
     * false. Nothing happens until the engine exists.
     */
    private void initTextToSpeechLanguage() {
        if (textToSpeech != null) {
            Locale currentLocale = this.getCurrentLocale(getApplicationContext());

            if (currentLocale.getLanguage().equalsIgnoreCase(Locale.JAPAN.getLanguage())) {
                textToSpeechLocale = currentLocale;
                isSupportedTextToSpeechLocale = true;
            } else {
                textToSpeechLocale = Locale.UK;
                isSupportedTextToSpeechLocale = Locale.UK.getLanguage().equals(currentLocale.getLanguage());
            }
            textToSpeech.setLanguage(textToSpeechLocale);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first because the storage, communicator and dialog helpers read this static
        // context.
        context = getApplicationContext();

        //Track the currently started Activity
        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Tracked on start rather than on resume, so a started but paused activity still
                // counts.
                MCaliperApplication.activity = activity;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Cleared only if the stopping activity is the tracked one. When A starts B, B
                // starts before A stops, so B stays tracked.
                if (MCaliperApplication.activity == activity) {
                    MCaliperApplication.activity = null;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        //Init text to speech
        OnInitListener textToSpeechInitListener = new OnInitListener() {
            // Language, rate and pitch are applied once the engine reports that initialization is
            // complete.
            public void onInit(int status) {
                if (textToSpeech != null) {
                    initTextToSpeechLanguage();

                    //Slightly slower speech rate and lower pitch than the defaults
                    textToSpeech.setSpeechRate(0.9f);
                    textToSpeech.setPitch(0.8f);
                }
            }
        };
        // Engine setup is asynchronous: settings are applied in the listener above, not here.
        textToSpeech = new TextToSpeech(getApplicationContext(), textToSpeechInitListener);

        setupLangReceiver();
    }

    /**
     * Clears the login flag and the stored user in the root storage, then opens the login screen
     * with CLEAR_ALL and finishes the current activity. Navigation happens only when an activity
     * is tracked.
     */
    public static void signOutAndShowLogin() {
        SettingsStorage settingsStorage = getSettingsStorage(context, null);
        settingsStorage.setLoggedIn(false);
        settingsStorage.clearUser();
        if (activity != null) {
            new ActivityNavigator(activity, LoginActivity.class)
                .setFlag(ActivityNavigator.Flag.CLEAR_ALL)
                .setFinish(true)
                .navigate();
        }
    }

    /**
     * Local sign-out only: no server call and no navigation.
     */
    public static void onSignedOut(SettingsStorage settingsStorage) {
        settingsStorage.setLoggedIn(false);
        settingsStorage.clearUser();
    }

    public static void clearServerInfo(SettingsStorage settingsStorage) {
        //Clear the current server info only if it was set by network service discovery,
        //so that the discovery service can reinitialize those values.
        if (settingsStorage.isNetworkServiceDiscoveryActive()) {
            //The connection was set automatically, so probably it was a discovered network service.
            settingsStorage.setCurrentBaseServerUrl(null);
            // The base URL, media URL and server name are cleared together, so a partly discovered
            // server is never left behind.
            settingsStorage.setMediaResourceUrl(null);
            settingsStorage.setServerName(null);
        }
    }

    /**
     * Returns null when no saved string exists. The reader is closed in the finally block even
     * when parsing throws.
     */
    public static ArrayList restoreCustomFieldValues(SettingsStorage settingsStorage) throws IOException {
        String customFieldValuesJSONStr = settingsStorage.getCustomFieldValuesStr();
        if (!Is.empty(customFieldValuesJSONStr)) {
            JsonReader jsonReader = null;
            try {
                jsonReader = new JsonReader(new CharArrayReader(customFieldValuesJSONStr.toCharArray()));
                return RaldeTiaServerApiResponseResolver.resolveCustomFields(jsonReader);
            }
            finally {
                if (jsonReader != null) {
                    jsonReader.close();
                }
            }
        }
        return null;
    }

    /**
     * Writes each field's toJSON output as one JSON array string into the current owner's storage.
     * It expects customFields to have been restored.
     */
    public static void saveCustomFieldValues(Context context) {
        SettingsStorage rootSettingsStorage = getSettingsStorage(context, null);
        SettingsStorage userSettingsStorage = getSettingsStorage(context, rootSettingsStorage.getOwnerId());

        JSONArray customFieldsJSon = new JSONArray();

        Iterator customFieldsIterator = customFields.iterator();

        while (customFieldsIterator.hasNext()) {
            CustomField customField = (CustomField) customFieldsIterator.next();
            customFieldsJSon.put(customField.toJSON());
        }

        userSettingsStorage.saveCustomFieldValues(customFieldsJSon.toString());
    }

    /**
     * The result follows the order of the fresh fields. Restored fields absent from the fresh list
     * are dropped. A match, found with equals, takes the fresh name and is then merged. Example:
     * fresh [X,Y] with restored [Y] gives [X, Y merged with its restored values].
     */
    public static ArrayList mergeCustomFields(ArrayList restoredCustomFields, ArrayList freshCustomFields) {
        if (Is.empty(restoredCustomFields)) {
            return freshCustomFields;
        }
        ArrayList ret = new ArrayList();
        if (freshCustomFields != null) {
            Iterator customFieldsIterator = freshCustomFields.iterator();
            while (customFieldsIterator.hasNext()) {
                CustomField freshCustomField = (CustomField) customFieldsIterator.next();
                int i = restoredCustomFields.indexOf(freshCustomField);
                if (i >= 0) {
                    CustomField restoredCustomField = (CustomField) restoredCustomFields.get(i);
                    restoredCustomField.setName(freshCustomField.getName());
                    ret.add(freshCustomField.merge(restoredCustomField));
                } else {
                    ret.add(freshCustomField);
                }
            }
        }
        return ret;
    }

    /**
     * Adds lot numbers as options to the first SINGLE_CHOICE custom field named "LotNumber".
     * Example: options with ids {1,2} and lots {2,3} result in one new option with id 3. The
     * method returns after that field, so later fields with the same name are not touched.
     */
    public static void mergeCustomFields(ArrayList lotNumbers) {
        if (customFields != null && lotNumbers != null && !lotNumbers.isEmpty()) {
            Iterator customFieldsIterator = customFields.iterator();
            CustomField customField;
            Iterator singleChoiceOptionsIterator;
            Iterator lotNumbersIterator;
            while (customFieldsIterator.hasNext()) {
                customField = (CustomField) customFieldsIterator.next();
                if (customField.getName().equals("LotNumber")
                        && customField.getType() == CustomField.Type.SINGLE_CHOICE) {
                    lotNumbersIterator = lotNumbers.iterator();
                    lotNumbersLoop:
                    while (lotNumbersIterator.hasNext()) {
                        LotNumber lotNumber = (LotNumber) lotNumbersIterator.next();
                        singleChoiceOptionsIterator = customField.getSingleChoiceOptions().iterator();
                        //Add the lot number as an option unless an option with the same id exists
                        do {
                            if (!singleChoiceOptionsIterator.hasNext()) {
                                CustomField.SingleChoiceOption singleChoiceOption = new CustomField.SingleChoiceOption(lotNumber.getId(), lotNumber.getLotNumber());
                                customField.getSingleChoiceOptions().add(singleChoiceOption);
                                continue lotNumbersLoop;
                            }
                        }
                        while (((CustomField.SingleChoiceOption) singleChoiceOptionsIterator.next()).getId() != lotNumber.getId());
                    }
                    return;
                }
            }
        }
    }

    /**
     * The server sign-out is requested only when not in offline mode, and this method does not
     * wait for its result. Local sign-out, clearing the onboarding wizard and navigation to login
     * always follow.
     */
    public static void logOut(Activity activity, SettingsStorage settingsStorage, HttpAsyncTaskSuccessListener signOutTaskResultListener, HttpAsyncTaskFailListener signOutTaskFailListener) {
        if (!settingsStorage.isOfflineMode()) {
            try {
                new RaldeTiaApiCommunicatorFactory()
                    .getRaldeTiaServerApiCommunicator(activity.getApplicationContext())
                    .signOut(signOutTaskResultListener,
                             signOutTaskFailListener,
                             null,
                             settingsStorage.getAccessToken());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        MCaliperApplication.onSignedOut(settingsStorage);
        settingsStorage.clearOnboardingWizard();

        new ActivityNavigator(activity, LoginActivity.class)
            .setFlag(ActivityNavigator.Flag.CLEAR_ALL)
            .setFinish(true)
            .navigate();
    }

    /**
     * True only when more than one tool is selected.
     */
    public static boolean shouldReportFirstTool() {
        return selectedTools.size() > 1;
    }

    /**
     * Opens the URL with a browsable intent. If no app can handle it, a toast is shown instead.
     */
    public static void openHelp(Activity activity, String helpUrl) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE);
        browserIntent.setData(Uri.parse(helpUrl));
        try {
            activity.startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            Log.e(LOG_TAG, "Cannot open help url in a browser.", e);
            Toast.makeText(activity, R.string.cannot_open_help_url, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null before onCreate has run.
     */
    public static Context getContext() {
        return MCaliperApplication.context;
    }
}
