/*
 * Runs the wizard step that shows the chosen tool type, brand and accessory, cues a setup video
 * for that accessory, and lets the user test the link. Bluetooth connectivities are handed to a
 * BLESetupConnectionProcessor; keyboard connectivity opens a dialog that checks typed input parses
 * as a number. accessory and manufacturer must be set by initTool or restoreFromBundle before the
 * view is built, because onCreateView reads them without null checks. Permission and activity
 * results are forwarded to the processor, and the processor is released in onDestroyView.
 */
package com.raldetia.mcaliper.view.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.raldetia.caliperdriver.MeasurementUnit;
import com.raldetia.mcaliper.MCaliperApplication;
import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.model.dto.Connectivity;
import com.raldetia.mcaliper.model.dto.SupportedAccessory;
import com.raldetia.mcaliper.model.dto.SupportedManufacturer;
import com.raldetia.mcaliper.model.dto.Tool;
import com.raldetia.mcaliper.model.dto.ToolType;
import com.raldetia.mcaliper.settings.SettingsStorage;
import com.raldetia.mcaliper.settings.SettingsStorageFactory;
import com.raldetia.mcaliper.view.BLEConnectionTestView;
import com.raldetia.mcaliper.view.custom.MaterialButton;
import com.raldetia.mcaliper.view.support.BLESetupConnectionProcessor;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerCallback;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

public class SetupConnectionFragment
    extends ToolWizardFragment
    implements BLEConnectionTestView {

  private static final String SAVE_TAG_TOOL = "SetupConnectionFragment.SAVE_TAG_TOOL";

  private static final String SAVE_TAG_TOOL_TYPE =
      "SetupConnectionFragment.SAVE_TAG_TOOL_TYPE";
  private static final String SAVE_SAVE_TAG_MANUFACTURER =
      "SetupConnectionFragment.SAVE_SAVE_TAG_MANUFACTURER";
  private static final String SAVE_SAVE_TAG_ACCESSORY =
      "SetupConnectionFragment.SAVE_SAVE_TAG_ACCESSORY";
  private static final String SAVE_SAVE_TAG_MEASUREMENT_UNIT =
      "SetupConnectionFragment.SAVE_SAVE_TAG_MEASUREMENT_UNIT";

  /**
   * Collects the chosen device and connectivity; restoreFromBundle replaces it with the saved
   * instance.
   */
  private Tool tool = new Tool();

  private BLESetupConnectionProcessor bleSetupConnectionProcessor;
  private ToolType toolType;
  private SupportedManufacturer manufacturer;
  private SupportedAccessory accessory;
  private MeasurementUnit measurementUnit;
  private SettingsStorage settingsStorage;

  public static SetupConnectionFragment newInstance() {
    return new SetupConnectionFragment();
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.setup_connection_fragment, container, false);

    TextView breadcrumbs = (TextView) view.findViewById(R.id.breadcrumbs);

    // A failure here is only printed, and view creation continues.
    try {
      settingsStorage = new SettingsStorageFactory(getContext(), null).getSettingsStorage();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // A new processor is made for each view and given the current tool and unit, so initTool must
    // have run first for the unit to reach it.
    bleSetupConnectionProcessor = new BLESetupConnectionProcessor(getActivity(), this);
    bleSetupConnectionProcessor.setTool(tool);
    bleSetupConnectionProcessor.setMeasurementUnit(measurementUnit);

    final YouTubePlayerView youtubePlayerView = view.findViewById(R.id.youtube_player_view);

    String videoId = null;
    if (manufacturer != null && toolType != null && accessory != null) {
      // For the "other" manufacturer, the breadcrumb shows the name the user typed.
      String brandName = !manufacturer.isUnknown()
          ? manufacturer.getName()
          : manufacturer.getOtherName();

      breadcrumbs.setText(toolType.getName() + " » " + brandName + " » " + accessory.getName());

      // The video depends on both the accessory and the tool type id; when no id is returned,
      // nothing is cued and the player stays empty.
      videoId = accessory == null ? null : accessory.getYoutubeId(toolType.getId());

      if (videoId != null) {

        // videoId is assigned twice, so it is not effectively final; this copy lets the anonymous
        // callback capture it.
        final String finalVideoId = videoId;
        youtubePlayerView.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {

          @Override
          public void onYouTubePlayer(final YouTubePlayer youTubePlayer) {
            // Cues the video at 0 seconds without starting playback.
            youTubePlayer.cueVideo(finalVideoId, 0);
          }
        });
      }
    }

    MaterialButton setupConnection = view.findViewById(R.id.setup_connection);
    // The test button is disabled for manual accessories and for Bluetooth with an unknown
    // manufacturer; keyboard and bluetooth_lanrelin stay enabled.
    if (accessory.getConnectivity() == Connectivity.manual ||
        (manufacturer.isUnknown() && accessory.getConnectivity() == Connectivity.bluetooth)) {
      setupConnection.setEnabled(false);
    }
    setupConnection.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        if (accessory.getConnectivity() == Connectivity.bluetooth || accessory.getConnectivity() == Connectivity.bluetooth_lanrelin) {
          try {
            // Failures starting the connection are only printed; no message is shown from here.
            bleSetupConnectionProcessor.startCaliperConnection(manufacturer.getName());
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else if (accessory.getConnectivity() == Connectivity.keyboard) {
          testKeyboardTool();
        }
      }
    });

    MaterialButton troubleshooting = view.findViewById(R.id.troubleshooting);
    troubleshooting.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        MCaliperApplication.openHelp(getActivity(), settingsStorage.getTroubleshootingUrl());
      }
    });

    // Lets the player view follow the lifecycle of this fragment's view.
    getViewLifecycleOwner().getLifecycle().addObserver(youtubePlayerView);

    return view;
  }

  @Override
  public void onSaveToBundle(final Bundle outState) {
    // Also calls the framework's own state save into the same bundle.
    super.onSaveInstanceState(outState);

    outState.putParcelable(SAVE_TAG_TOOL, tool);
    outState.putParcelable(SAVE_TAG_TOOL_TYPE, toolType);
    outState.putParcelable(SAVE_SAVE_TAG_MANUFACTURER, manufacturer);
    outState.putParcelable(SAVE_SAVE_TAG_ACCESSORY, accessory);
    // The unit is stored as its string value and turned back through MeasurementUnit.getByValue on
    // restore.
    outState.putString(SAVE_SAVE_TAG_MEASUREMENT_UNIT, measurementUnit != null
        ? measurementUnit.getValue()
        : null);
  }

  @Override
  public void restoreFromBundle(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      tool = savedInstanceState.getParcelable(SAVE_TAG_TOOL);
      String measurementUnitS = savedInstanceState.getString(SAVE_SAVE_TAG_MEASUREMENT_UNIT);
      measurementUnit = measurementUnitS != null ? MeasurementUnit.getByValue(measurementUnitS) : null;
      manufacturer = savedInstanceState.getParcelable(SAVE_SAVE_TAG_MANUFACTURER);
      accessory = savedInstanceState.getParcelable(SAVE_SAVE_TAG_ACCESSORY);
      toolType = savedInstanceState.getParcelable(SAVE_TAG_TOOL_TYPE);

      // Any caliper driver on the restored tool is torn down, so a new connection has to be set
      // up.
      tool.destroyCaliperDriver(getContext());
    }
  }

  private void testKeyboardTool() {
    View dialogView = View.inflate(getActivity(), R.layout.dialog_validate_keyboard_device, null);
    final TextView testMeasurement = dialogView.findViewById(R.id.dialog_kbd_connection_check_measurement);

    EditText fakeEdit = dialogView.findViewById(R.id.drawing_measurement_fake_edit);

    fakeEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(final CharSequence s, final int start,
                                    final int count, final int after) {
      }

      @Override
      public void onTextChanged(final CharSequence s, final int start,
                                final int before, final int count) {

        // setText("") below fires this listener again with empty text; this return ends that
        // second pass.
        if (s.length() == 0) {
          return;
        }

        // Keyboard devices type a reading followed by a newline, so text builds up until the
        // newline arrives. Example: "X 12.5\n" splits into "X" and "12.5\n"; tokens after the
        // first are trimmed and joined to "12.5", which parses and is shown.
        if (s.toString().endsWith("\n")) {
          try {

            String ypValue = s.toString();
            String[] meas = ypValue.split(" ");
            if (meas.length > 1) {
              StringBuilder builder = new StringBuilder();
              for (int i = 1; i < meas.length; i++) {
                builder.append(meas[i].trim());
              }
              ypValue = builder.toString();
            }

            // The parsed value is discarded; the call only rejects non-numeric input, which throws
            // and skips the display.
            Double.parseDouble(ypValue);

            testMeasurement.setText(ypValue);

          } catch (Exception e) {
            e.printStackTrace();
          }
          // Clears the field after every complete line, valid or not, ready for the next reading.
          fakeEdit.setText("");
        }
      }

      @Override
      public void afterTextChanged(final Editable s) {

      }
    });

    MaterialAlertDialogBuilder builder =
        new MaterialAlertDialogBuilder(getActivity())
            .setView(dialogView)
            .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog, final int which) {
              }
            })
            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog, final int which) {
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(final DialogInterface dialog) {
              }
            })
            .setOnDismissListener(new DialogInterface.OnDismissListener() {
              @Override
              public void onDismiss(final DialogInterface dialog) {
              }
            });


    Dialog dialog = builder.create();
    // Touching outside does not close the dialog; it closes only through its buttons or back
    // navigation.
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
  }

  public void initTool(
      ToolType toolType,
      SupportedManufacturer manufacturer,
      SupportedAccessory accessory,
      MeasurementUnit measurementUnit) {
    this.manufacturer = manufacturer;
    this.toolType = toolType;
    this.accessory = accessory;
    this.measurementUnit = measurementUnit;

    // The previous device is cleared, so a Bluetooth setup stays incomplete until a new device
    // address is set on the tool.
    tool.setBluetoothDeviceAddress(null);
    tool.setBluetoothDeviceName(null);
    tool.setConnectivity(accessory != null ? accessory.getConnectivity() : null);
    // Drops any driver tied to the earlier choice.
    tool.destroyCaliperDriver(getContext());
  }

  @Override
  public boolean validateNext() {
    return completed();
  }

  @Override
  public boolean completed() {
    // Example: Bluetooth accessory, known manufacturer, no device address gives false; any other
    // connectivity gives true.
    return accessory.getConnectivity() != Connectivity.bluetooth ||
        tool.getBluetoothDeviceAddress() != null ||
        manufacturer.isUnknown();
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    bleSetupConnectionProcessor.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode,
                                         final String[] permissions,
                                         final int[] grantResults) {
    bleSetupConnectionProcessor.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  public void showMessage(final int messageId) {
    if (getActivity() != null) {
      Toast.makeText(getActivity(), messageId, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void showMessage(final String message) {
    if (getActivity() != null) {
      Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void setChosenDevice(final String bluetoothDeviceAddress, final String bluetoothDeviceName) {
    // The device parameters are not used here; only the options menu is invalidated.
    getActivity().invalidateOptionsMenu();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The driver is destroyed and the processor told of the teardown before the reference is
    // dropped; a new processor is made when the view is next created.
    bleSetupConnectionProcessor.destroyCaliperDriver();
    bleSetupConnectionProcessor.onActivityDestroyed();
    bleSetupConnectionProcessor = null;
  }

  public Tool getTool() {
    return tool;
  }
}
