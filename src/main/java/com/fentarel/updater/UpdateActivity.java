/*
 * Runs a single-screen updater for drone firmware and for the controller's apps and firmware. It
 * starts the update library's connection, version checks and updates, and turns the library's
 * callbacks into screen states: a circular progress bar, three component dots and one version text
 * per component. When a component is ready, it launches a package installer or the system upgrade
 * service. Results from Update.checkVersions, doUpdate and doAppUpdate arrive in
 * versionCheckListener and updateListener, which move to the UI thread and pick one of the
 * updateGUI_ states. The circle's click handler then reads the CommandTV text to choose its next
 * call. SharedPreferences flags carry "just updated" state across installer round-trips, and
 * lifecycle work runs only on an SDK 19 device reporting release 4.4.4.
 */
package com.fentarel.updater;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IUpgradeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.fentarel.sdk.Connection;
import com.fentarel.sdk.Update;
import com.fentarel.sdk.FentarelSt16;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

/**
 * All screen and update state lives in plain fields shared by the anonymous listeners built in
 * onCreate. Listeners that touch views post their work with runOnUiThread. Flag fields such as
 * startedAppInstallation and WifiSettingsOpened are read by the lifecycle methods to decide
 * whether the drone connection and the process are kept.
 */
public class UpdateActivity extends AppCompatActivity {

    /**
     * current_version_text is not tied to one row: it starts on the camera row, and the
     * version-check callback points it at the row of the component being reported. Later writes
     * therefore land on whichever row was chosen last, including for components whose switch case
     * leaves it unchanged.
     */
    TextView camera_text, datapilot_version_text, updaterapp_version_text, st16s_version_text, current_version_text, CommandTV, ConnectionStateTV, CircleTV;
    ImageButton settings_button;
    /**
     * Built in onCreate; onResume's establishDroneConnection registers it through
     * Connection.addListener, so onCreate must have run first.
     */
    Connection.Listener connectionListener;
    Update.ProgressListener updateListener;
    /**
     * Looked up from the custom system service by installM4 and installST16SFirmware; a null value
     * after the lookup selects the log-only or external-activity fallback.
     */
    IUpgradeManager upgradeManager;
    Update.VersionCheckListener versionCheckListener;
    /**
     * Running totals of fixed per-component sizes for components that report an available update.
     * They feed the download_mb text of the two update-available screens and are zeroed on each
     * tap of the circle.
     */
    int download_size = 0, download_app_size = 0;
    GridLayout cameraDot, autopilotDot, gimbalDot;
    /**
     * Read from preferences in onCreate and written back by saveDroneSSIDSetting and
     * saveInternetSSIDSetting. The Wi-Fi switching loops match configured networks against these
     * fields, while the isWifiConnected checks read the preferences directly.
     */
    String DroneSSID, InternetSSID;
    TextView camera_version_text, autopilot_version_text, gimbal_version_text, circle_text, circle_subtext;
    ImageView circle_icon;
    CircularProgressBar circularProgressBar;
    RelativeLayout MainRelativeLayout;
    LinearLayout firmware_version_bar, apps_version_bar;
    public RegisterDialog register_dialog;
    /**
     * SSIDDialogOpened blocks both SSID selectors and both Wi-Fi switching methods.
     * RebootDialogOpened is shared by the two reboot dialogs. NeverRegister mirrors the
     * never_ask_again_to_register preference. While WifiSettingsOpened is true, onPause and
     * onUserLeaveHint leave the connection and the process alone; onResume clears it.
     */
    boolean SSIDDialogOpened, NeverRegister = false, WifiSettingsOpened = false, RebootDialogOpened = false, RegisterDialogOpened = false;
    /**
     * Set by the APK installers, so the pause and resume caused by the system installer neither
     * remove nor re-add the drone connection. onResume clears it after skipping the re-add.
     */
    boolean startedAppInstallation = false;
    /**
     * Counts M4 INSTALLED_VERSION_UNKNOWN reports since the last reset. A successful version
     * callback, onResume or reaching 30 puts it back to zero.
     */
    int m4_version_error_counter = 0;
    /**
     * HTML fragments for the two lines of the shared remote-controller row. Keeping both lets a
     * report for M4 or ST16S redraw its own line while the other line keeps its last text; both
     * start empty.
     */
    String m4_version_displayed ="", st16s_version_displayed = "";

    // M4 version callback and result callback of the ST16
    FentarelSt16.VersionListener st16Listener;
    FentarelSt16.ResultListener st16Result;
    /**
     * Last reported M4 version parts. setDataPilotVersion formats them as
     * v<major>.<minor>.<patch>, so the library sees v0.0.0 until the first callback, and for
     * example 1, 4, 2 gives v1.4.2.
     */
    int m4_major = 0, m4_minor = 0, m4_patch = 0;



    /**
     * Binds views, reads the stored SSIDs and the registration choice, builds the library
     * listeners and the two click handlers, then paints the first background and Wi-Fi status. No
     * connection, version check or update is started here; onResume and the circle tap do that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        // Replaces the VM policy with one that enables no detections, so the file URIs handed to
        // the installer intents are not flagged by StrictMode.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());



        // Orientation is requested before anything else. findGlobalUIControls must run before any
        // listener or updateGUI_ method, since all of them dereference the view fields it fills.
        setOrientation();
        findGlobalUIControls();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Both SSIDs default to an empty string when none has been stored yet; the tryToConnect
        // methods branch on that to open a selector dialog instead of switching Wi-Fi.
        DroneSSID = prefs.getString("drone_ssid","");
        InternetSSID = prefs.getString("file_download_ssid", "");
        NeverRegister = prefs.getBoolean("never_ask_again_to_register", false);


        circle_icon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.fentarel_green));



        // Receives the M4 version, reports it to the update library and starts the app update check.
        st16Listener = new FentarelSt16.VersionListener() {


            @Override
            public void onCallback(int major, int minor, int patch) {


                // The parts are stored before setDataPilotVersion so that the library receives the
                // new v-string. Clearing the counter restarts the 30-report fallback window.
                m4_major = major;
                m4_minor = minor;
                m4_patch = patch;
                m4_version_error_counter = 0;
                setDataPilotVersion();

                // The app update check starts only after the M4 version is known, so it runs
                // against the freshly reported value.
                Update.doAppUpdate(updateListener, versionCheckListener, true);

            }
        };




        st16Result = new FentarelSt16.ResultListener() {
            @Override
            public void onResultCallback(FentarelSt16.Result result) {
                // Only logs the result string; no field or view changes here.
                Log.d("ST16","M4: Result Callback: " + result.resultStr );
            }
        };


        //The following callback is there for the installed version checks.

        versionCheckListener = new Update.VersionCheckListener() {
            // Called both for single components and for the summary components None, Firmware and
            // Apps. The parameters are final so the posted runnable can read them on the UI
            // thread.
            @Override
            public void onVersionCheckCallback(final Update.UpdateComponent component, final Update.UpdateInstruction instruction, final String installed_version, final String latest_version) {



                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Both versions are shaped for the reported component; for example, a
                        // Camera version v1.2.3_E90 becomes 1.2.3.
                        String ui_latest_version = format_version_string(latest_version ,component);
                        String ui_installed_version = format_version_string(installed_version ,component);
                        // Computed for every component but read only by the Camera case. An empty
                        // result leaves the label as plain "Camera".
                        String camera_type_name = get_camera_type(installed_version);

                        Log.d("D","(2) Installed Version: "+ installed_version);

                        // The defaults fit Camera, which keeps the name "Camera". The switch below
                        // overrides the name and the two fixed sizes that are added to the running
                        // totals when this component reports an update.
                        String component_name = "Camera"; int FirmwareDownloadSize = 2, AppsDownloadSize = 0;

                        // Besides the name and sizes, the switch points current_version_text at
                        // the component's row. M4 and ST16S share the remote-controller row. None
                        // and the default case leave the row where it was, and Firmware and Apps
                        // fall into the default case.
                        switch (component.componentID) {
                            case None:
                                component_name = "None";
                                FirmwareDownloadSize = 0;
                                AppsDownloadSize = 0;
                                break;
                            case Camera:

                                if (!camera_type_name.equals("")){

                                    // Html.fromHtml turns the font markup into styled text, so the
                                    // camera type appears in its own color after "Camera".
                                    camera_text.setText(Html.fromHtml("Camera <font color='#fa663f'>"+camera_type_name+"</font>") );
                                }else {
                                    camera_text.setText("Camera");
                                }

                                current_version_text = camera_version_text;
                                FirmwareDownloadSize = 56;
                                AppsDownloadSize = 0;
                                break;
                            case Gimbal:
                                current_version_text = gimbal_version_text;
                                component_name = "Gimbal";
                                FirmwareDownloadSize = 1;
                                AppsDownloadSize = 0;
                                break;
                            case Autopilot:
                                current_version_text = autopilot_version_text;
                                component_name = "Autopilot";
                                FirmwareDownloadSize = 2;
                                AppsDownloadSize = 0;
                                break;
                            case Datapilot:
                                current_version_text = datapilot_version_text;
                                component_name = "DataPilot";
                                FirmwareDownloadSize = 0;
                                AppsDownloadSize = 46;
                                break;
                            case UpdaterApp:
                                current_version_text = updaterapp_version_text;
                                component_name = "UpdatePilot";
                                FirmwareDownloadSize = 0;
                                AppsDownloadSize = 2;
                                break;
                            case ST16S:
                                current_version_text = st16s_version_text;
                                component_name = "Remote Controller";
                                FirmwareDownloadSize = 0;
                                AppsDownloadSize = 360;
                                break;
                            case M4:
                                current_version_text = st16s_version_text;
                                component_name = "Remote Controller";
                                FirmwareDownloadSize = 0;
                                AppsDownloadSize = 4;
                                break;
                            default:
                                component_name = "Unknown";
                                FirmwareDownloadSize = 0;
                                AppsDownloadSize =0;
                                break;
                        }


                        // None and Firmware summaries drive the same firmware screen states. The
                        // Apps summary drives the app states and the post-install reboot handling.
                        // Every other component only updates its own row in the final else branch.
                        if (component.componentID == Update.UpdateComponent.UpdateComponentID.None){
                            // Any of the three update-available instructions counts as an
                            // available update. The screen then shows download_size as summed so
                            // far by the per-component reports.
                            if ((instruction.instructionID == Update.UpdateInstruction.UpdateInstructionID.MANDATORY_FIRMWARE_UPDATE_AVAILABLE)||(instruction.instructionID == Update.UpdateInstruction.UpdateInstructionID.MINOR_FIRMWARE_UPDATE_AVAILABLE)||(instruction.instructionID == Update.UpdateInstruction.UpdateInstructionID.MAJOR_FIRMWARE_UPDATE_AVAILABLE)){
                                updateGUI_CheckForUpdate_UpdateAvailable();
                            }else {
                                if (instruction.instructionID == Update.UpdateInstruction.UpdateInstructionID.UP_TO_DATE) {
                                    updateGUI_CheckForUpdate_UpToDate();
                                }else if (instruction.instructionID == Update.UpdateInstruction.UpdateInstructionID.CHECK_INSTALLED_VERSION_TIMEOUT) {
                                    updateGUI_CheckForUpdate_InstalledVersionTimeout();
                                }else if (instruction.instructionID == Update.UpdateInstruction.UpdateInstructionID.CHECK_LATEST_VERSION_TIMEOUT) {
                                    updateGUI_CheckForUpdate_LatestVersionTimeout();
                                }
                                else {
                                    // Instructions not matched here, UNKNOWN_ERROR for example,
                                    // are only logged and leave the screen as it was.
                                    Log.d("D","(2) Component: UNKNOWN ERROR" + component_name + " Instruction: "  );
                                }
                            }
                        }else if (component.componentID == Update.UpdateComponent.UpdateComponentID.Firmware) {
                            if ((instruction.instructionID == Update.UpdateInstruction.UpdateInstructionID.MANDATORY_FIRMWARE_UPDATE_AVAILABLE)||(instruction.instructionID == Update.UpdateInstruction.UpdateInstructionID.MINOR_FIRMWARE_UPDATE_AVAILABLE)||(instruction.instructionID == Update.UpdateInstruction.UpdateInstructionID.MAJOR_FIRMWARE_UPDATE_AVAILABLE)){
                                updateGUI_CheckForUpdate_UpdateAvailable();
                            }else {
                                if (instruction.instructionID == Update.UpdateInstruction.UpdateInstructionID.UP_TO_DATE) {
                                    updateGUI_CheckForUpdate_UpToDate();
                                }else if (instruction.instructionID == Update.UpdateInstruction.UpdateInstructionID.CHECK_INSTALLED_VERSION_TIMEOUT) {
                                    updateGUI_CheckForUpdate_InstalledVersionTimeout();
                                }else if (instruction.instructionID == Update.UpdateInstruction.UpdateInstructionID.CHECK_LATEST_VERSION_TIMEOUT) {
                                    updateGUI_CheckForUpdate_LatestVersionTimeout();
                                }
                                else {
                                    Log.d("D","(3) Component: UNKNOWN ERROR" + component_name + " Instruction: "  );
                                }
                            }
                        }else if (component.componentID == Update.UpdateComponent.UpdateComponentID.Apps) {
                            // For the Apps summary, an available update shows the app download
                            // total and also triggers a controller battery check.
                            if ((instruction.instructionID == Update.UpdateInstruction.UpdateInstructionID.MANDATORY_FIRMWARE_UPDATE_AVAILABLE)||(instruction.instructionID == Update.UpdateInstruction.UpdateInstructionID.MINOR_FIRMWARE_UPDATE_AVAILABLE)||(instruction.instructionID == Update.UpdateInstruction.UpdateInstructionID.MAJOR_FIRMWARE_UPDATE_AVAILABLE)){
                                updateGUI_CheckForUpdate_UpdateAvailableApps();


                                // A pending DataPilot flag takes precedence over the M4 flag. It
                                // opens the ST16 reboot dialog and is cleared at once, so the
                                // dialog is offered a single time.
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                                Boolean datapilot_just_updated = prefs.getBoolean("has_just_updated_datapilot", false);
                                if (datapilot_just_updated){

                                    showST16RebootDialog();

                                    SharedPreferences.Editor editor = prefs.edit();

                                    editor.putBoolean("has_just_updated_datapilot",false);


                                    editor.commit();

                                }else{

                                    // With only the M4 flag set, the app update starts straight
                                    // away on the apps bar instead of waiting for a tap; this path
                                    // does not clear the M4 flag.
                                    Boolean m4_just_updated = prefs.getBoolean("has_just_updated_m4", false);
                                    if (m4_just_updated){

                                        firmware_version_bar.setVisibility(View.GONE);
                                        apps_version_bar.setVisibility(View.VISIBLE);

                                        Update.doAppUpdate(updateListener, versionCheckListener, false);

                                    }
                                }

                            }else {
                                if (instruction.instructionID == Update.UpdateInstruction.UpdateInstructionID.UP_TO_DATE) {
                                    updateGUI_CheckForUpdate_UpToDateApps();

                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                                    // The single | evaluates both reads. Either flag opens the
                                    // ST16 reboot dialog, and both flags are cleared together with
                                    // one commit.
                                    Boolean m4_just_updated = prefs.getBoolean("has_just_updated_m4", false);
                                    Boolean datapilot_just_updated = prefs.getBoolean("has_just_updated_datapilot", false);


                                    if (m4_just_updated | datapilot_just_updated){
                                        showST16RebootDialog();

                                        SharedPreferences.Editor editor = prefs.edit();

                                        editor.putBoolean("has_just_updated_m4",false);
                                        editor.putBoolean("has_just_updated_datapilot", false);

                                        editor.commit();
                                    }


                                }else if (instruction.instructionID == Update.UpdateInstruction.UpdateInstructionID.CHECK_INSTALLED_VERSION_TIMEOUT) {
                                    updateGUI_CheckForUpdate_InstalledVersionTimeout();

                                }else if (instruction.instructionID == Update.UpdateInstruction.UpdateInstructionID.CHECK_LATEST_VERSION_TIMEOUT) {
                                    updateGUI_CheckForUpdate_LatestVersionTimeout();

                                }
                                else {
                                    Log.d("D","(4) Component: UNKNOWN ERROR" + component_name + " Instruction: "  );
                                }
                            }
                        }else{

                            // Per-component reports hide the three drone version texts. The
                            // up-to-date and update-available screens make them visible again when
                            // a summary arrives.
                            camera_version_text.setVisibility(View.INVISIBLE);
                            autopilot_version_text.setVisibility(View.INVISIBLE);
                            gimbal_version_text.setVisibility(View.INVISIBLE);

                            switch (instruction.instructionID) {

                                case INSTALLED_VERSION_UNKNOWN:

                                    // For drone components with no installed version, the code
                                    // steers Wi-Fi toward the drone network and shows a
                                    // placeholder in the row.
                                    if ((component.componentID == Update.UpdateComponent.UpdateComponentID.Camera)||(component.componentID == Update.UpdateComponent.UpdateComponentID.Gimbal)||(component.componentID == Update.UpdateComponent.UpdateComponentID.Autopilot)) {

                                        tryToConnectToDrone();
                                        current_version_text.setText("...");


                                    }else if (component.componentID == Update.UpdateComponent.UpdateComponentID.M4) {
                                        // Asks for the M4 version again. The answer comes through
                                        // st16Listener, which resets the counter and starts an app
                                        // update check.
                                        FentarelSt16.getVersionAsync(st16Listener);

                                        if (current_version_text.getText()==""){
                                            current_version_text.setText(".");
                                        }else if (current_version_text.getText()=="."){
                                            current_version_text.setText("..");
                                        }else if (current_version_text.getText()==".."){
                                            current_version_text.setText("...");
                                        }else{
                                            current_version_text.setText("");
                                        }

                                        // Each unanswered report counts once. At the 30th, the
                                        // counter restarts from zero and v0.0.1 is reported, so
                                        // another 30 reports are needed before the fallback is
                                        // sent again.
                                        m4_version_error_counter ++ ;
                                        if (m4_version_error_counter >= 30){
                                            // Give up waiting for the M4 version and report a fallback version
                                            m4_version_error_counter = 0;
                                            m4_major = 0; m4_minor = 0; m4_patch = 1;
                                            setDataPilotVersion();

                                        }


                                        // Keeps the checking-M4 screen up while the version
                                        // request is pending.
                                        updateGUI_CheckingM4();
                                    }
                                    break;

                                case LATEST_VERSION_UNKNOWN:

                                    // Without a latest version, Wi-Fi is steered toward the
                                    // internet network, and the row shows a dash.
                                    tryToConnectToInternet();
                                    current_version_text.setText("-");
                                    break;


                                // The installed version is shown in the up-to-date color. For M4
                                // and ST16S, the shared row is rebuilt from both fragments, TX
                                // first and System second, so one report keeps the other's last
                                // text.
                                case UP_TO_DATE:

                                    if (component.componentID == Update.UpdateComponent.UpdateComponentID.M4) {
                                        m4_version_displayed = "<font color='#28e79d'>"+ui_installed_version+"</font>";
                                        current_version_text.setText(Html.fromHtml("<font color='#A9A9A9'>TX </font>" + m4_version_displayed    + "<br>"   +"<font color='#A9A9A9'>System </font>"+  st16s_version_displayed  ));
                                    }else if (component.componentID == Update.UpdateComponent.UpdateComponentID.ST16S) {
                                        st16s_version_displayed = "<font color='#28e79d'>"+ui_installed_version+"</font>";
                                        current_version_text.setText(Html.fromHtml("<font color='#A9A9A9'>TX </font>" + m4_version_displayed    + "<br>"   +"<font color='#A9A9A9'>System </font>"+  st16s_version_displayed  ));
                                    }else {
                                        current_version_text.setText(Html.fromHtml( "<font color='#28e79d'>" + ui_installed_version + "</font>" ));
                                    }

                                    break;

                                case MINOR_FIRMWARE_UPDATE_AVAILABLE:
                                case MAJOR_FIRMWARE_UPDATE_AVAILABLE:
                                case MANDATORY_FIRMWARE_UPDATE_AVAILABLE:

                                    // Only components reporting an update add to the totals. For
                                    // example, Camera and Autopilot both outdated give
                                    // download_size 56 + 2 = 58, while download_app_size gains 0.
                                    download_size = download_size + FirmwareDownloadSize;
                                    download_app_size = download_app_size + AppsDownloadSize;

                                    if (component.componentID == Update.UpdateComponent.UpdateComponentID.M4) {
                                        // The row reads installed → latest, with the latest
                                        // version in the highlight color.
                                        m4_version_displayed = ui_installed_version +" → "+ "<font color='#fa663f'>"+ui_latest_version +"</font>";
                                        current_version_text.setText(Html.fromHtml( "<font color='#A9A9A9'>TX </font>" + m4_version_displayed    + "<br>"   +"<font color='#A9A9A9'>System </font>"+  st16s_version_displayed  ) );
                                    }else if (component.componentID == Update.UpdateComponent.UpdateComponentID.ST16S) {
                                        st16s_version_displayed = ui_installed_version +" → "+ "<font color='#fa663f'>"+ui_latest_version +"</font>";
                                        current_version_text.setText(Html.fromHtml( "<font color='#A9A9A9'>TX </font>" + m4_version_displayed    + "<br>"   +"<font color='#A9A9A9'>System </font>"+  st16s_version_displayed    ) );
                                    }else{
                                        current_version_text.setText(Html.fromHtml(ui_installed_version +" → "+ "<font color='#fa663f'>"+ui_latest_version +"</font>") );
                                    }




                                    break;

                                // UNKNOWN_ERROR shows a dash; the default case leaves the row
                                // untouched.
                                case UNKNOWN_ERROR:

                                    current_version_text.setText("-");
                                    break;


                                default:
                                    break;
                            }

                        }




                    }
                });

            }
        };





        // commitAllowingStateLoss does not throw when the activity state has already been saved;
        // if that state is later restored, the added dialog may be lost.
        settings_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CustomDialog dialog = new CustomDialog();
                FragmentManager manager = getSupportFragmentManager();
                FragmentTransaction ft = manager.beginTransaction();
                ft.add(dialog, "custom_dialog");
                ft.commitAllowingStateLoss();
            }
        });



        // Both download totals are zeroed before any branch, so sizes summed by the next round of
        // version reports start from nothing. The branches then read the CommandTV text left by
        // the last updateGUI_ state and start a firmware update, an app update, a battery re-check
        // or a fresh version check.
        circularProgressBar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                download_size = 0;
                download_app_size = 0;

                if (CommandTV.getText()==getString(R.string.command_tap_to_update_firmware)){

                    // Only one version bar is visible at a time: the firmware path shows the
                    // firmware bar and hides the apps bar.
                    firmware_version_bar.setVisibility(View.VISIBLE);
                    apps_version_bar.setVisibility(View.GONE);

                    Update.doUpdate(updateListener);


                }else if (CommandTV.getText()==getString(R.string.command_tap_to_update_apps)){

                    firmware_version_bar.setVisibility(View.GONE);
                    apps_version_bar.setVisibility(View.VISIBLE);

                    Update.doAppUpdate(updateListener, versionCheckListener, false);

                }else if (CommandTV.getText()==getString(R.string.command_drone_battery_too_low)){

                    // The drone battery and SD card states retry the firmware update unchanged.
                    Update.doUpdate(updateListener);

                }else if (CommandTV.getText()==getString(R.string.command_st16s_battery_too_low)){

                    // Re-reads the controller battery: above 30 % the startup screen appears, and
                    // at or below it the low-battery screen stays.
                    check_st16s_battery(30, true);

                }else if (CommandTV.getText()==getString(R.string.command_sd_card_full)){

                    Update.doUpdate(updateListener);

                }else if (CommandTV.getText()==getString(R.string.command_up_to_date)){

                    firmware_version_bar.setVisibility(View.VISIBLE);
                    apps_version_bar.setVisibility(View.GONE);

                    // The check starts before the checking screen is drawn. Its results come later
                    // through versionCheckListener on the UI thread, which replaces the checking
                    // screen.
                    Update.checkVersions(versionCheckListener, true);
                    updateGUI_CheckForUpdate_Checking();

                }else if (CommandTV.getText()==getString(R.string.command_after_reboot)){

                    firmware_version_bar.setVisibility(View.VISIBLE);
                    apps_version_bar.setVisibility(View.GONE);

                    Update.checkVersions(versionCheckListener, true);
                    updateGUI_CheckForUpdate_Checking();

                }else if (CommandTV.getText()==getString(R.string.command_server_timeout)){

                    Update.checkVersions(versionCheckListener, true);
                    updateGUI_CheckForUpdate_Checking();

                }else if (CommandTV.getText()==getString(R.string.command_installed_version_timeout)){

                    Update.checkVersions(versionCheckListener, true);
                    updateGUI_CheckForUpdate_Checking();

                }else if (CommandTV.getText()==getString(R.string.command_error)){

                    Update.checkVersions(versionCheckListener, true);
                    updateGUI_CheckForUpdate_Checking();

                }else if (CommandTV.getText()==getString(R.string.command_apps_up_to_date)){

                    firmware_version_bar.setVisibility(View.VISIBLE);
                    apps_version_bar.setVisibility(View.GONE);

                    Update.checkVersions(versionCheckListener, true);
                    updateGUI_CheckForUpdate_Checking();

                }else if (CommandTV.getText()==getString(R.string.command_startup)){

                    // The firmware bar is hidden before the app update check starts; this branch
                    // does not change the apps bar.
                    firmware_version_bar.setVisibility(View.GONE);
                    Update.doAppUpdate(updateListener, versionCheckListener, true);

                }
            }
        });


        // Initial circle state
        gimbalDot.setBackgroundResource(R.drawable.circle_trans);
        autopilotDot.setBackgroundResource(R.drawable.circle_trans);
        cameraDot.setBackgroundResource(R.drawable.circle_trans);
        CircleTV.setText("");



        // Callback for the connection state; on timeouts the GUI is only redrawn every 20th time.
        connectionListener = new Connection.Listener() {
            // The counter is a field of this anonymous listener: it persists between callbacks of
            // the same instance and starts at zero for a new one.
            int nr_of_timeouts = 0;
            @Override
            public void onDiscoverCallback() {
                // Discovery redraws on every callback. When the circle is not in the up-to-date
                // state the background turns orange here, while the timeout path uses gray.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The internet network is tested first, so if both stored SSIDs name the
                        // same network the status reads "Connected to".
                        if (isWifiConnectedToInternet()){
                            ConnectionStateTV.setText("Connected to "+ InternetSSID);
                        }else if (isWifiConnectedToDrone()){
                            ConnectionStateTV.setText("Connecting to "+ DroneSSID);
                        }else{
                            ConnectionStateTV.setText("Disconnected");
                        }


                        if (circle_subtext.getText().toString().equals(getString(R.string.circle_up_to_date))){
                            MainRelativeLayout.setBackgroundResource(R.color.fentarel_green);
                        }else{
                            MainRelativeLayout.setBackgroundResource(R.color.fentarel_orange);
                        }

                    }
                });
            }

            @Override
            public void onTimeoutCallback() {
                // nr_of_timeouts runs 1 to 19 and wraps to 0 on the 20th call, so drawing_enabled
                // is true on calls 20, 40, 60 and so on. The flag is captured before posting, so
                // each runnable uses the value from its own call.
                nr_of_timeouts++;
                if (nr_of_timeouts>=20){
                    nr_of_timeouts=0;
                }
                final boolean drawing_enabled = (nr_of_timeouts==0);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (!drawing_enabled){ return;}

                        if (isWifiConnectedToInternet()){
                            ConnectionStateTV.setText("Connected to "+ InternetSSID);
                        }else if (isWifiConnectedToDrone()){
                            ConnectionStateTV.setText("Connecting to "+ DroneSSID);
                        }else{
                            ConnectionStateTV.setText("Disconnected");
                        }

                        if (circle_subtext.getText().toString().equals(getString(R.string.circle_up_to_date))){
                            MainRelativeLayout.setBackgroundResource(R.color.fentarel_green);
                        }else{
                            MainRelativeLayout.setBackgroundResource(R.color.fentarel_gray);
                        }

                    }
                });
            }
        };


        // The following is the callback for the UI updates through the lib.
        updateListener = new Update.ProgressListener() {
            // Receives the state as an int; the component names here differ from the version-check
            // ones, for example Autopilot shows as Flight Control and M4 gets an empty name
            // through the default case.
            @Override
            public void onProgressCallback(final int percent, int state, final Update.UpdateComponent component) {


                // from_id turns the int into the enum that the switch below uses.
                final Update.UpdateState.updateState state_enum = Update.UpdateState.from_id(state);

                final String component_name;
                switch (component.componentID) {

                    case None:
                        component_name = "None";
                        break;

                    case Autopilot:
                        component_name = "Flight Control";
                        break;

                    case Camera:
                        component_name = "Camera";
                        break;

                    case Gimbal:
                        component_name = "Gimbal";
                        break;

                    case Datapilot:
                        component_name = "DataPilot";
                        break;

                    case UpdaterApp:
                        component_name = "UpdatePilot";
                        break;

                    case ST16S:
                        component_name = "Remote Controller";
                        break;

                    default:
                        component_name = "";
                        break;
                }


                runOnUiThread(new Runnable() {
                    public void run() {

                        switch (state_enum) {

                            case Idle:
                                // Idle only shows a toast and leaves the screen unchanged.
                                Toast.makeText(getBaseContext(), "Idle", Toast.LENGTH_SHORT).show();
                                break;

                            case ConnectingToVehicle:

                                // Connecting to the vehicle resets progress, shows the connecting
                                // state and steers Wi-Fi to the drone. The server cases below
                                // clear the command text and steer Wi-Fi to the internet network
                                // instead.
                                circularProgressBar.setProgress(0.0f);
                                updateGUI_Connecting();

                                tryToConnectToDrone();
                                break;

                            case ConnectingToUpdateServer:

                                CommandTV.setText("");
                                circularProgressBar.setProgress(0.0f);
                                tryToConnectToInternet();
                                break;

                            case VehicleNotFound:

                                CommandTV.setText("");
                                circularProgressBar.setProgress(0.0f);
                                tryToConnectToDrone();

                                break;

                            case UpdateServerNotFound:

                                CommandTV.setText("");
                                circularProgressBar.setProgress(0.0f);
                                tryToConnectToInternet();
                                break;

                            case Downloading:

                                // The dots mark progress in the order Gimbal, Autopilot, Camera:
                                // below 100 % the active component's dot gets the plain circle and
                                // the ones before it turn green. At 100 % only the finished
                                // component's dot turns green.
                                CommandTV.setText(component_name);
                                // updateGUI_Downloading resets the progress to 0, so the percent
                                // has to be applied after it.
                                updateGUI_Downloading();
                                circularProgressBar.setProgress(percent);
                                CircleTV.setText(percent + "%");
                                MainRelativeLayout.setBackgroundResource(R.color.fentarel_gray);



                                if (percent != 100) {

                                    switch (component.componentID) {

                                        case Camera:
                                            gimbalDot.setBackgroundResource(R.drawable.circle_green);
                                            autopilotDot.setBackgroundResource(R.drawable.circle_green);
                                            cameraDot.setBackgroundResource(R.drawable.circle);
                                            break;
                                        case Gimbal:
                                            gimbalDot.setBackgroundResource(R.drawable.circle);
                                            cameraDot.setBackgroundResource(R.drawable.circle_trans);
                                            autopilotDot.setBackgroundResource(R.drawable.circle_trans);
                                            break;

                                        case Autopilot:
                                            gimbalDot.setBackgroundResource(R.drawable.circle_green);
                                            autopilotDot.setBackgroundResource(R.drawable.circle);
                                            cameraDot.setBackgroundResource(R.drawable.circle_trans);
                                            break;

                                        default:

                                            break;

                                    }

                                } else {
                                    switch (component.componentID) {

                                        case Camera:
                                            cameraDot.setBackgroundResource(R.drawable.circle_green);
                                            break;
                                        case Gimbal:
                                            gimbalDot.setBackgroundResource(R.drawable.circle_green);
                                            break;

                                        case Autopilot:
                                            autopilotDot.setBackgroundResource(R.drawable.circle_green);
                                            break;

                                        default:

                                            break;

                                    }
                                }
                                break;


                            case Uploading:

                                // Uploading uses the same dot scheme on an orange background. At
                                // 100 % the dots keep the in-progress look, and Camera switches to
                                // the extracting state.
                                CommandTV.setText(component_name);

                                // Same order rule as for downloading: the state method clears
                                // progress before the percent is set.
                                updateGUI_Uploading();
                                circularProgressBar.setProgress(percent);
                                CircleTV.setText(percent + "%");
                                MainRelativeLayout.setBackgroundResource(R.color.fentarel_orange);

                                if (percent != 100) {

                                    switch (component.componentID) {

                                        case Camera:
                                            gimbalDot.setBackgroundResource(R.drawable.circle_green);
                                            autopilotDot.setBackgroundResource(R.drawable.circle_green);
                                            cameraDot.setBackgroundResource(R.drawable.circle);
                                            break;
                                        case Gimbal:
                                            gimbalDot.setBackgroundResource(R.drawable.circle);
                                            cameraDot.setBackgroundResource(R.drawable.circle_trans);
                                            autopilotDot.setBackgroundResource(R.drawable.circle_trans);
                                            break;

                                        case Autopilot:
                                            autopilotDot.setBackgroundResource(R.drawable.circle);
                                            gimbalDot.setBackgroundResource(R.drawable.circle_green);
                                            cameraDot.setBackgroundResource(R.drawable.circle_trans);
                                            break;

                                        default:

                                            break;

                                    }

                                } else {
                                    switch (component.componentID) {

                                        case Camera:
                                            gimbalDot.setBackgroundResource(R.drawable.circle_green);
                                            autopilotDot.setBackgroundResource(R.drawable.circle_green);
                                            cameraDot.setBackgroundResource(R.drawable.circle);
                                            updateGUI_Extracting();
                                            break;
                                        case Gimbal:
                                            gimbalDot.setBackgroundResource(R.drawable.circle);

                                            cameraDot.setBackgroundResource(R.drawable.circle_trans);
                                            autopilotDot.setBackgroundResource(R.drawable.circle_trans);
                                            break;

                                        case Autopilot:
                                            autopilotDot.setBackgroundResource(R.drawable.circle);
                                            gimbalDot.setBackgroundResource(R.drawable.circle_green);
                                            cameraDot.setBackgroundResource(R.drawable.circle_trans);
                                            break;

                                        default:

                                            break;

                                    }
                                }




                                break;

                            case Verifying:

                                // Verifying has no percent of its own, so the ring and circle text
                                // are cleared.
                                circularProgressBar.setProgress(0.0f);

                                CircleTV.setText("");


                                break;

                            case Finished:

                                // For Datapilot, M4 and ST16S the percent chooses the next screen:
                                // 0 leads to the DataPilot update prompt and anything else to the
                                // startup screen. Other components start a fresh version check so
                                // the rows show the new versions.
                                if ((component.componentID == Update.UpdateComponent.UpdateComponentID.Datapilot) || (component.componentID == Update.UpdateComponent.UpdateComponentID.M4) || (component.componentID == Update.UpdateComponent.UpdateComponentID.ST16S)){
                                    if(percent == 0){

                                        updateGUI_CheckForUpdate_DataPilotUpdateAvailable();


                                    }else{


                                        updateGUI_Startup();
                                    }

                                }else{
                                    Update.checkVersions(versionCheckListener, true);
                                    updateGUI_CheckForUpdate_Checking();
                                }

                                break;

                            // Error shows the error command text; a tap on the circle then starts
                            // a fresh version check.
                            case Error:
                                CommandTV.setText(R.string.command_error);
                                circularProgressBar.setProgress(0);
                                CircleTV.setText("");
                                break;

                            // Cancelled leaves the screen unchanged.
                            case Cancelled:


                                break;

                            // Shows the after-reboot state, then the reboot dialog, which opens at
                            // most once while RebootDialogOpened stays set.
                            case Rebooting:
                                updateGUI_CheckForUpdate_AfterReboot();

                                showRebootDialog();



                                break;

                            // Progress is set before updateGUI_Flashing, which, unlike the other
                            // progress states, leaves the progress bar alone.
                            case Flashing:

                                circularProgressBar.setProgress(percent);
                                CommandTV.setText(component_name);
                                CircleTV.setText(percent + "%");

                                updateGUI_Flashing();


                                // At 100 % the flashed component and the ones before it in the
                                // Gimbal, Autopilot, Camera order turn green; Gimbal only marks
                                // itself.
                                if (percent == 100) {
                                    switch (component.componentID) {

                                        case Camera:

                                            autopilotDot.setBackgroundResource(R.drawable.circle_green);
                                            gimbalDot.setBackgroundResource(R.drawable.circle_green);
                                            cameraDot.setBackgroundResource(R.drawable.circle_green);
                                            break;

                                        case Gimbal:
                                            gimbalDot.setBackgroundResource(R.drawable.circle_green);


                                            break;

                                        case Autopilot:
                                            autopilotDot.setBackgroundResource(R.drawable.circle_green);
                                            gimbalDot.setBackgroundResource(R.drawable.circle_green);
                                            break;

                                        default:

                                            break;

                                    }
                                }


                                // A 0 % Flashing report for Datapilot, UpdaterApp, ST16S or M4
                                // starts that component's local installer. Drone components do
                                // nothing at 0 %.
                                if (percent == 0){


                                    switch (component.componentID) {


                                        case Datapilot:
                                            installDataPilotAPK();
                                            break;

                                        case UpdaterApp:
                                            installUpdaterAppAPK();
                                            break;

                                        case ST16S:
                                            installST16SFirmware();
                                            break;

                                        case M4:
                                            installM4();
                                            break;

                                        default:

                                            break;

                                    }
                                }

                                break;

                            // A download timeout shows the server-timeout screen, and an upload
                            // timeout shows the installed-version timeout screen. A tap on either
                            // starts a fresh version check.
                            case DownloadingTimeout:

                                updateGUI_CheckForUpdate_LatestVersionTimeout();

                                break;

                            case UploadingTimeout:

                                updateGUI_CheckForUpdate_InstalledVersionTimeout();

                                break;

                            // Low drone battery and missing SD card get their own red error
                            // screens, whose command texts make a tap retry the firmware update.
                            case BatteryTooLow:

                                updateGUI_CheckForUpdate_BatteryTooLow();

                                break;

                            case SDCardNotInserted:

                                updateGUI_CheckForUpdate_SDCardStorageTooLow();

                                break;

                            default:

                                // States without a case show a toast and clear the circle text.
                                Toast.makeText(getBaseContext(), "Unknown value in callback", Toast.LENGTH_SHORT).show();
                                CircleTV.setText("");
                                break;
                        }
                    }
                });
            }
        };


        // The start background is gray. The status line uses string resources here, while the
        // connection callbacks build the same kind of text by concatenation.
        MainRelativeLayout.setBackgroundResource(R.color.fentarel_gray);

        if (isWifiConnectedToInternet()){
            ConnectionStateTV.setText(getString(R.string.wifi_connected_to, InternetSSID));
        }else if (isWifiConnectedToDrone()){
            ConnectionStateTV.setText(getString(R.string.wifi_connecting_to, DroneSSID));
        }else{
            ConnectionStateTV.setText(R.string.wifi_disconnected);
        }

    } // End of onCreate()


    /**
     * On the supported build, each start deletes the versions file and shows the registration
     * prompt unless the user chose never; force=false respects that choice.
     */
    @Override
    protected void onStart() {

        super.onStart();

        // The same SDK 19 and release 4.4.4 test gates onPause, onResume, onDestroy, onBackPressed
        // and onUserLeaveHint.
        if((Build.VERSION.SDK_INT==Build.VERSION_CODES.KITKAT) && (Build.VERSION.RELEASE.equals("4.4.4"))) {
            delete_version_file();
            askForRegistration(false);
        }
    }


    /**
     * Leaving for an installer or for Wi-Fi settings keeps the drone connection. Any other pause
     * removes it, and onResume adds it back unless an installer was started.
     */
    @Override
    protected void onPause() {

        super.onPause();

        if((Build.VERSION.SDK_INT==Build.VERSION_CODES.KITKAT) && (Build.VERSION.RELEASE.equals("4.4.4"))) {

            Log.i("I", "OnPause called!");
            if (!startedAppInstallation && !WifiSettingsOpened) {
                removeDroneConnection();
            }
        }
    }


    /**
     * On the supported build, resume stops the datapilot package, restores the connection and
     * Wi-Fi, reports versions and starts the St16 helper. It then continues either the pending M4
     * follow-up or the battery check; other builds only get the unsupported dialog.
     */
    @Override
    protected void onResume() {


        super.onResume();

        if((Build.VERSION.SDK_INT==Build.VERSION_CODES.KITKAT) && (Build.VERSION.RELEASE.equals("4.4.4"))) {

            // su can stall or wait for a prompt, so it runs off the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    kill_datapilot();
                }
            }).start();



            // Cleared so that a later pause without opening settings removes the connection again.
            WifiSettingsOpened = false;
            // Coming back from an installer skips the re-add because onPause kept the connection;
            // the flag is then cleared for the next pause.
            if (!startedAppInstallation) {
                establishDroneConnection();
            }
            startedAppInstallation = false;
            tryToConnectToInternet();



            setDataPilotVersion(); // Reports the installed versions to the update library

            FentarelSt16.init();

            m4_version_error_counter = 0;


            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            Boolean m4_just_updated = prefs.getBoolean("has_just_updated_m4", false);
            // After an M4 update, the app update check runs at once on the apps bar. Otherwise the
            // battery check chooses between the startup and low-battery screens.
            if (m4_just_updated){

                firmware_version_bar.setVisibility(View.GONE);
                apps_version_bar.setVisibility(View.VISIBLE);
                Update.doAppUpdate(updateListener, versionCheckListener, true);

            }else{
                // switch_to_startup=true moves to the startup screen when the battery is above 30
                // %.
                check_st16s_battery(30, true);
            }
        }else{
            // Any build other than SDK 19 with release 4.4.4 gets a dialog whose OK ends the
            // process.
            showNotSupportedDeviceDialog();
        }

    } // END of onResume()


    /**
     * Removes the drone connection on the supported build; other builds skip this.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        if((Build.VERSION.SDK_INT==Build.VERSION_CODES.KITKAT) && (Build.VERSION.RELEASE.equals("4.4.4"))) {
            removeDroneConnection();
        }
    }

    /**
     * super runs first. Unless an SSID dialog is open, the connection is removed (kept while the
     * M4 flag is set), every activity with this task affinity is finished and the process exits.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();

        if((Build.VERSION.SDK_INT==Build.VERSION_CODES.KITKAT) && (Build.VERSION.RELEASE.equals("4.4.4"))) {
            if (!SSIDDialogOpened) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                Boolean m4_just_updated = prefs.getBoolean("has_just_updated_m4", false);
                if (!m4_just_updated) {
                    removeDroneConnection();
                }
                finishAffinity();
                System.exit(0);
            }
        }
    }


    /**
     * Leaving through Home or a switch to another app ends the process, except while an installer
     * or the Wi-Fi settings were started from here.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        if((Build.VERSION.SDK_INT==Build.VERSION_CODES.KITKAT) && (Build.VERSION.RELEASE.equals("4.4.4"))) {
            if (!startedAppInstallation) {
                if (!WifiSettingsOpened) {
                    removeDroneConnection();
                    finishAffinity();
                    System.exit(0);
                }
            }
        }
    }



    // Landscape on screens of 7 inches or more, portrait otherwise
    void setOrientation(){

        // Computes the diagonal in inches from pixels and dpi. For example, 1920×1200 at 320 dpi
        // gives 6 and 3.75 inches and a diagonal of about 7.08, so landscape is requested.
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width=dm.widthPixels;
        int height=dm.heightPixels;
        double wi=(double)width/(double)dm.xdpi;
        double hi=(double)height/(double)dm.ydpi;
        double x = Math.pow(wi,2);
        double y = Math.pow(hi,2);
        double screenInches = Math.sqrt(x+y);

        if(screenInches>=7.0){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }


    /**
     * Marks the installer round-trip, may set the DataPilot flag, opens the package installer for
     * the downloaded APK and shows the startup screen behind it.
     */
    void installDataPilotAPK(){

        startedAppInstallation = true;


        String DataPilot_Current_Version = datapilot_version_text.getText().toString();
        if (DataPilot_Current_Version.contains("1.5.10.") || DataPilot_Current_Version.contains("0.0.0.0")){


            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("has_just_updated_datapilot",true);

            // commit writes synchronously, so the flag is stored before the installer comes to the
            // front.
            editor.commit();

        }


        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A file URI with the package-archive MIME type opens the system package installer;
        // FLAG_ACTIVITY_NEW_TASK starts it in its own task.
        intent.setDataAndType(Uri.fromFile(new File("/sdcard/datapilot.apk")), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);

        updateGUI_Startup();
    }

    /**
     * Same steps as installDataPilotAPK for the updater APK, without any preference flag.
     */
    void installUpdaterAppAPK(){

        startedAppInstallation = true;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File("/sdcard/updaterapp.apk")), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);

        updateGUI_Startup();
    }

    /**
     * Runs only on builds whose display id starts with the controller prefix. The M4 flag is
     * committed before the upgrade call, so resume and the version checks can tell that an M4
     * update was just started. Without the service the attempt is only logged.
     */
    void installM4(){
        if(Build.DISPLAY.startsWith("ST16S_CONTROLLER_")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("has_just_updated_m4", true);
            editor.commit();
            try{
                upgradeManager = (IUpgradeManager) getApplicationContext().getSystemService("fentarelUpgrade");
            }
            finally{
                if (upgradeManager != null) {
                    upgradeManager.upgrade(1, "/data/media/0/tx.bin", true,
                            "com.fentarel.updater", "com.fentarel.updater.UpdateActivity");
                } else {
                    Log.d("D","Can't upgrade M4, because UpgradeManager doesn't exist. ");

                }
            }
        }
    }



    /**
     * The prefix test here has no trailing underscore, unlike installM4 and setDataPilotVersion.
     * On a matching build, the system upgrade service is used when present.
     */
    void installST16SFirmware(){
        if(Build.DISPLAY.startsWith("ST16S_CONTROLLER")) {
            try {

                    upgradeManager= (IUpgradeManager) getApplicationContext().getSystemService("fentarelUpgrade") ;

            }finally{
                if (upgradeManager != null) {
                    Log.d("D","Try to upgrade ST16S using new method");
                    upgradeManager.upgrade(4, "/data/media/0/update.zip", true,
                            "com.fentarel.updater", "com.fentarel.updater.UpdateActivity");
                } else {
                    Log.d("D","Try to upgrade ST16S using old method");
                    // Without the service, the update zip is handed by class name to an external
                    // reboot activity, provided the file exists; otherwise only a log line is
                    // written.
                    if (new File("/data/media/0/update.zip").exists()) {
                        Log.d("D","ST16S upgrade file found.");
                        Intent intent = new Intent();
                        intent.setClassName("com.ota.reboot", "com.ota.reboot.RebootActivity");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("file", "/data/media/0/update.zip");
                        Log.d("D","ST16S upgrade start ...");
                        startActivity(intent);
                    }
                    else{
                        Log.d("D","ST16S upgrade file not found.");
                    }
                }
            }
        }
        else{
            // On a build without the prefix, the intent is sent only if the zip exists under both
            // storage paths. An exception, such as the target activity not being installed, is
            // printed and swallowed.
            Log.d("D","Installed version doesnt start with ST16S_CONTROLLER: " + Build.DISPLAY);
            try {
                if (new File("/sdcard/update.zip").exists() &&
                        new File("/mnt/sdcard/update.zip").exists()) {

                    Intent intent = new Intent();
                    intent.setClassName("com.ota.reboot", "com.ota.reboot.RebootActivity");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("file", "/data/media/0/update.zip");
                    startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void showDroneSSIDSelectorDialog(boolean establish_connection, boolean open_settings){
        // Prevents the dialog from being opened twice.
        if (SSIDDialogOpened){return;}
        // The flag is set before the dialog shows and is shared with the internet selector. While
        // it is true, neither selector opens again and both Wi-Fi switching methods return early.
        SSIDDialogOpened = true;
        showDroneSelectorDialog(establish_connection, open_settings);
    }

    void showInternetSSIDSelectorDialog(boolean establish_connection, boolean open_settings){
        // Prevents the dialog from being opened twice.
        if (SSIDDialogOpened){return;}
        SSIDDialogOpened = true;
        showInternetSelectorDialog(establish_connection, open_settings);
    }

    /**
     * Shows the same dialog as the settings button, but under the tag settings_dialog.
     */
    void showSettingsDialog(){
        CustomDialog dialog = new CustomDialog();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(dialog, "settings_dialog");
        ft.commitAllowingStateLoss();
    }

    /**
     * Opens at most one reboot dialog: this method and showST16RebootDialog both set the shared
     * flag, and neither clears it.
     */
    void showRebootDialog(){
        if (RebootDialogOpened){return;}
        RebootDialogOpened = true;

        RebootDialog dialog = new RebootDialog();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(dialog, "reboot_dialog");
        ft.commitAllowingStateLoss();
    }

    void showST16RebootDialog(){
        if (RebootDialogOpened){return;}
        RebootDialogOpened = true;

        RebootST16SDialog dialog = new RebootST16SDialog();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(dialog, "reboot_st16s_dialog");
        ft.commitAllowingStateLoss();
    }


    /**
     * Passes the two booleans under the keys establish_connection and open_settings_dialog. The
     * tryToConnect methods pass true and false.
     */
    void showDroneSelectorDialog(boolean establish_connection, boolean open_settings){

        DroneSelectorDialog droneselector_dialog = new DroneSelectorDialog();

        Bundle args = new Bundle();
        args.putBoolean("establish_connection", establish_connection);
        args.putBoolean("open_settings_dialog", open_settings);
        droneselector_dialog.setArguments(args);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(droneselector_dialog, "drone_selection");
        ft.commitAllowingStateLoss();
    }

    void showInternetSelectorDialog(boolean establish_connection, boolean open_settings){

        InternetSelectorDialog internetSelectorDialog = new InternetSelectorDialog();

        Bundle args = new Bundle();
        args.putBoolean("establish_connection", establish_connection);
        args.putBoolean("open_settings_dialog", open_settings);
        internetSelectorDialog.setArguments(args);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(internetSelectorDialog, "internet_selection");
        ft.commitAllowingStateLoss();
    }

    /**
     * RegisterDialogOpened is set after the commit and blocks a second dialog; the instance stays
     * reachable through the public register_dialog field.
     */
    void showRegisterDialog(){
        if (RegisterDialogOpened){return;}
        register_dialog = new RegisterDialog();

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(register_dialog, "register_dialog");
        ft.commitAllowingStateLoss();

        RegisterDialogOpened = true;
    }


    /**
     * Returns at once while an SSID dialog is open. Otherwise it first handles the Wi-Fi radio
     * state and only switches networks when the radio is on and not already on the drone network.
     */
    void connectWifiToDrone(){

        if (SSIDDialogOpened){return;}

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String drone_ssid = prefs.getString("drone_ssid","");
        WifiManager wm = (WifiManager) getBaseContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);



        // A disabled or unknown radio is switched on, and this call makes no network switch; the
        // disabling and enabling states only update the status text.
        if((wm.getWifiState()==WifiManager.WIFI_STATE_DISABLED) || (wm.getWifiState()==WifiManager.WIFI_STATE_UNKNOWN)) {

            wm.setWifiEnabled(true);
            ConnectionStateTV.setText("Connecting to "+ drone_ssid);

        }else if((wm.getWifiState()==WifiManager.WIFI_STATE_DISABLING) || (wm.getWifiState()==WifiManager.WIFI_STATE_ENABLING)) {

            ConnectionStateTV.setText("Connecting to "+ drone_ssid);

        }else{


            if (isWifiConnectedToDrone()){

                ConnectionStateTV.setText("Connected to "+ drone_ssid);

            }else{
                ConnectionStateTV.setText("Connecting to " + drone_ssid);

                updateGUI_Connecting();

                // Configured SSIDs are stored with surrounding quotes, hence the quoted
                // comparison, and the first match is used. enableNetwork with true also disables
                // the other networks, and the disconnect and reconnect only run when the match
                // differs from the current network.
                List<WifiConfiguration> list = wm.getConfiguredNetworks();
                int currnetwork = wm.getConnectionInfo().getNetworkId();
                for (WifiConfiguration i : list) {

                    if (!i.SSID.equals("\""+ DroneSSID +"\"")) {
                        wm.disableNetwork(-1);
                        continue;
                    }

                    final int newNetworkId = i.networkId;

                    if(newNetworkId!=currnetwork){

                        wm.disconnect();
                        wm.disableNetwork(currnetwork);

                    }

                    wm.enableNetwork(newNetworkId,true);


                    if(newNetworkId!=currnetwork){

                        wm.reconnect();

                    }

                    break;

                } // for
            }
        }
    } // void connectWifiToDrone




    /**
     * Same steps as connectWifiToDrone, matched against InternetSSID, with status text from string
     * resources and a second disableNetwork on the old network before reconnecting.
     */
    void connectWifiToInternet(){

        if (SSIDDialogOpened){return;}

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String internet_ssid = prefs.getString("file_download_ssid", "");
        WifiManager wm = (WifiManager) getBaseContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);


        if((wm.getWifiState()==WifiManager.WIFI_STATE_DISABLED) || (wm.getWifiState()==WifiManager.WIFI_STATE_UNKNOWN)) {

            wm.setWifiEnabled(true);
            ConnectionStateTV.setText(getString(R.string.wifi_connecting_to, internet_ssid));

        }else if((wm.getWifiState()==WifiManager.WIFI_STATE_DISABLING) || (wm.getWifiState()==WifiManager.WIFI_STATE_ENABLING)) {

            ConnectionStateTV.setText(getString(R.string.wifi_connecting_to, internet_ssid));

        }else{

            if (isWifiConnectedToInternet()){

                ConnectionStateTV.setText(getString(R.string.wifi_connected_to, internet_ssid));

            }else{

                ConnectionStateTV.setText(getString(R.string.wifi_connecting_to, internet_ssid));

                updateGUI_Connecting();

                List<WifiConfiguration> list = wm.getConfiguredNetworks();
                int currnetwork = wm.getConnectionInfo().getNetworkId();
                for (WifiConfiguration i : list) {

                    if (!i.SSID.equals("\""+ InternetSSID +"\"")) {
                        wm.disableNetwork(-1);
                        continue;
                    }

                    final int newNetworkId = i.networkId;

                    if(newNetworkId!=currnetwork){

                        wm.disconnect();
                        wm.disableNetwork(currnetwork);

                    }

                    wm.enableNetwork(newNetworkId,true);

                    if(newNetworkId!=currnetwork){

                        wm.disableNetwork(currnetwork);
                        wm.reconnect();

                    }

                    break;

                } // for
            }
        }
    } // void connectWifiToInternet





    /**
     * True only when the current Wi-Fi SSID equals the stored drone SSID in quotes and there is an
     * active network that is connected or connecting. The preference is read on every call rather
     * than the DroneSSID field.
     */
    boolean isWifiConnectedToDrone(){
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String drone_ssid = prefs.getString("drone_ssid","");
        WifiManager wm = (WifiManager) getBaseContext().getApplicationContext().getSystemService(WIFI_SERVICE);
        ConnectivityManager connManager = (ConnectivityManager) getBaseContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
        return  wm.getConnectionInfo().getSSID().equals("\""+ drone_ssid +"\"") && (mWifi != null) && mWifi.isConnectedOrConnecting(); }


    boolean isWifiConnectedToInternet(){
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String internet_ssid = prefs.getString("file_download_ssid","");
        WifiManager wm = (WifiManager) getBaseContext().getApplicationContext().getSystemService(WIFI_SERVICE);
        ConnectivityManager connManager = (ConnectivityManager) getBaseContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
        return  wm.getConnectionInfo().getSSID().equals("\""+ internet_ssid +"\"") && (mWifi != null) && mWifi.isConnectedOrConnecting(); }


    /**
     * A missing SSID opens the drone selector with establish_connection true and the settings
     * dialog off; otherwise Wi-Fi is switched directly.
     */
    void tryToConnectToDrone(){

        if ((DroneSSID=="") || (DroneSSID==null)){
            showDroneSSIDSelectorDialog(true, false);
        }else{
            connectWifiToDrone();
        }
    }


    void tryToConnectToInternet(){

        if ((InternetSSID=="") || (InternetSSID==null)){
            showInternetSSIDSelectorDialog(true, false);
        }else{
            connectWifiToInternet();
        }
    }

    /**
     * Writes the current InternetSSID field to the preference that connectWifiToInternet and
     * isWifiConnectedToInternet read; commit blocks until it is stored.
     */
    void saveInternetSSIDSetting(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("file_download_ssid", InternetSSID);

        editor.commit();
    }


    /**
     * Writes DroneSSID to the preference that connectWifiToDrone and isWifiConnectedToDrone read.
     */
    void saveDroneSSIDSetting(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("drone_ssid", DroneSSID);

        editor.commit();
    }


    /**
     * Runs the steps of establishDroneConnection in reverse: the update extension is disabled
     * before the connection is removed.
     */
    void removeDroneConnection(){

        Update.disableUpdateExtension();
        Connection.removeConnection();
    }


    /**
     * The connection is added before its listener is attached and the update extension is enabled.
     */
    void establishDroneConnection(){

        Connection.addConnection();
        Connection.addListener(connectionListener);
        Update.enableUpdateExtension();
    }



    // Reports the DataPilot, app, ST16S and M4 versions to the update library
    void setDataPilotVersion() {

        // Both names stay 0.0.0 when the package lookup fails, so a missing datapilot package is
        // reported as 0.0.0.
        String DP_Version_Name = "0.0.0";
        String App_Version_Name = "0.0.0";

        try {
            DP_Version_Name = getPackageManager().getPackageInfo("com.fentarel.datapilot", 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {;}

        try {
            App_Version_Name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {;}



        // Builds without the controller prefix report a fixed controller version instead of
        // Build.DISPLAY. A matching build passes the full display id, and format_version_string
        // later strips the prefix for display.
        String st16version = Build.DISPLAY;
        if(!Build.DISPLAY.startsWith("ST16S_CONTROLLER_")) {
            st16version = "ST16S_CONTROLLER_0.0.1";
        }




    // The M4 part is built from the stored fields, for example v1.4.2, or v0.0.1 after the
    // 30-report fallback.
    Update.setDataPilotVersion(DP_Version_Name,App_Version_Name, st16version,"v"+m4_major+"."+m4_minor+"."+m4_patch);


}


    /**
     * force=true ignores the never-ask choice. The three layout buttons are reused: cancel means
     * yes and opens the register dialog, config means never and stores true, and retry means later
     * and stores false, so the prompt returns on the next onStart.
     */
    void askForRegistration(boolean force){
        if ((NeverRegister)&&(!force)){return;}

        final Dialog dialog = new Dialog(this, R.style.CustomAlertDialog);
        View contentView = LayoutInflater.from(this).inflate(R.layout.alert_dialog, null);
        contentView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showRegisterDialog();

                dialog.dismiss();

            }
        });
        contentView.findViewById(R.id.config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                NeverRegister = true;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();

                editor.putBoolean("never_ask_again_to_register",NeverRegister);
                editor.commit();

                dialog.dismiss();
            }
        });
        contentView.findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                NeverRegister = false;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();

                editor.putBoolean("never_ask_again_to_register",NeverRegister);
                editor.commit();

                dialog.dismiss();

            }
        });


        // The forced variant asks about registering another product; the normal one asks about
        // this product.
        if (force){
            ((TextView) contentView.findViewById(R.id.message)).setText(R.string.register_another_product);
        }else {
            ((TextView) contentView.findViewById(R.id.message)).setText(R.string.register_product);
        }
        ((Button) contentView.findViewById(R.id.cancel)).setText(R.string.register_yes);
        contentView.findViewById(R.id.cancel).setVisibility(View.VISIBLE);

        ((Button) contentView.findViewById(R.id.config)).setText(R.string.register_never);
        contentView.findViewById(R.id.config).setVisibility(View.VISIBLE);

        ((Button) contentView.findViewById(R.id.retry)).setText(R.string.register_later);
        contentView.findViewById(R.id.retry).setVisibility(View.VISIBLE);

        dialog.setContentView(contentView);

        dialog.show();
    }


    // Force-stops "com.fentarel.datapilot" through su; falls back to killBackgroundProcesses on failure.
    void kill_datapilot() {
        Process sh;
        try {


            // exec splits this single string on whitespace before starting su.
            sh = Runtime.getRuntime().exec("/system/bin/su - "+"am force-stop com.fentarel.datapilot\n");

            try {
                // waitFor blocks until su exits, and the exit code is only logged. Only an
                // interruption or an IOException from exec falls back to killBackgroundProcesses;
                // a non-zero exit code does not.
                int procResult = sh.waitFor();
                Log.d("KillApp", "kill process code:" + procResult);
                sh.destroy();
            }  catch(InterruptedException e) {
                e.printStackTrace();
                ActivityManager am = (ActivityManager)getBaseContext().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                am.killBackgroundProcesses("com.fentarel.datapilot");
                Log.w("KillApp", "Stop BackgroundProcess (2)");
            } //catch
        } catch(IOException e) {
            e.printStackTrace();
            Log.w("KillApp", "Error: "+ e.getMessage());
            ActivityManager am = (ActivityManager)getBaseContext().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            am.killBackgroundProcesses("com.fentarel.datapilot");
            Log.w("KillApp", "Stop BackgroundProcess (1)");
        } //catch
    } //void





    /**
     * Deletes versions.json from the primary storage root and logs the return value of delete,
     * which is false when the file is missing.
     */
    void delete_version_file(){

        File myFile = new File("/storage/emulated/0/", "versions.json");
        boolean deleted = myFile.delete();
        Log.w("Delete Check","File deleted: /storage/emulated/0/" + "/versions.json "+ deleted);
    }



    /**
     * Registers a one-shot battery receiver. ACTION_BATTERY_CHANGED is sticky, so registering
     * delivers the current battery state right away.
     */
    void check_st16s_battery(final int critical_level, final boolean switch_to_startup){

        BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver unregisters itself on its first delivery, so each call reads the
                // battery once.
                context.unregisterReceiver(this);
                int rawlevel = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                int level = -1;
                // Missing extras or a zero scale leave level at -1, which counts as too low. For
                // example, level 45 of scale 100 gives 45, above 30, so the startup screen shows
                // when switch_to_startup is true; exactly 30 counts as too low.
                if (rawlevel >= 0 && scale > 0) {
                    level = (rawlevel * 100) / scale;
                }
                Log.w("Battery","Battery Level: " + level);
                if (level<=critical_level){
                    updateGUI_ST16SBatteryTooLow();
                }else{
                    if (switch_to_startup) {
                        updateGUI_Startup();
                    }
                }
            }
        };
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, batteryFilter);

    }



    /**
     * Uses the Material alert theme from API 21 and the default builder below that. OK finishes
     * every activity with this task affinity and exits the process.
     */
    void showNotSupportedDeviceDialog(){
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(UpdateActivity.this, android.R.style.Theme_Material_Dialog_Alert);
        } else{
            builder = new AlertDialog.Builder(UpdateActivity.this);
        }
        builder.setTitle("Unsupported Device")
                .setMessage("UpdatePilot is only supported on Fentarel ST16S remote controller.")
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finishAffinity();
                        System.exit(0);
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }






// Formats a version string for display, depending on the component
    String format_version_string (String version_string, Update.UpdateComponent component){

        String result = "";

        switch (component.componentID) {
            case None:
                // The None summary carries no displayable version, so a fixed error text is
                // returned, as in the default case.
                result = "error 12";
                break;
            case Camera:
                // Removes every lowercase v, the known suffixes, and then turns the remaining
                // underscores into spaces. For example, v1.2.3_E90 becomes 1.2.3 and v1.2.3_X_Y
                // becomes 1.2.3 X Y.
                result = version_string.replace("v","");
                result = result.replace("_E50","");
                result = result.replace("_E90","");
                result = result.replace("_ET","");
                result = result.replace("_E10TV","");
                // _E10TV is removed before _E10T; in the other order, _E10TV would leave a stray V
                // behind.
                result = result.replace("_E10T","");
                result = result.replace("_E30Z","");
                result = result.replace("_"," ");

                break;
            case Gimbal:

                result = version_string.replace("v","");
                break;
            case Autopilot:

                // Strips a v followed by three number groups and a hyphen, so v1.2.3-4567 becomes
                // 4567. A string without that start is returned unchanged.
                result = version_string.replaceAll("^v\\d+\\.\\d+.\\d+\\-","");
                break;
            case Datapilot:

                // With five or more dot-separated parts, the fifth part and its dot are removed:
                // 1.5.10.3.42 becomes 1.5.10.3. Shorter strings are returned unchanged.
                String [] components = version_string.split("\\.");
                if (components.length > 4) {
                    String last_cat = components[4];
                    // Only the fifth component goes, even where its value also stands earlier.
                    result = version_string.replaceFirst("^((?:[^.]*\\.){3}[^.]*)\\." + Pattern.quote(last_cat), "$1");

                } else {
                    result = version_string;
                }
                break;
            case UpdaterApp:
                result = version_string;
                break;
            case ST16S:

                // Drops the prefix and keeps the text before the first underscore, so
                // ST16S_CONTROLLER_1.2.3_abc becomes 1.2.3; an empty input gives an empty result.
                result = version_string.replace("ST16S_CONTROLLER_","");
                String [] components2 = result.split("_");
                result = components2[0];
                break;
            case M4:

                // Removes every v, so the v1.4.2 form built by setDataPilotVersion shows as 1.4.2.
                result = version_string.replace("v","");
                break;

            default:
                result = "error 13";
                break;
        }

        return result;
    }

// Derives the camera type name from the camera version string
    String get_camera_type (String camera_OTA_version){

        String result = "";
        // The first match wins, and contains is case-sensitive, which is why both E10Tv and E10TV
        // are tested. E10TV must be tested before E10T because E10TV contains E10T; for example,
        // v1.0_E10TV gives E10TV, and 0.0.00 gives an empty name.
        if (camera_OTA_version.contains("0.0.00")){
            result = "";
        }else if (camera_OTA_version.contains("E50")){
            result = "E50";
        }else if (camera_OTA_version.contains("E90")){
            result = "E90";
        }else if (camera_OTA_version.contains("E10Tv")){
            result = "E10TV";
        }else if (camera_OTA_version.contains("E10TV")){
            result = "E10TV";
        }else if (camera_OTA_version.contains("ET")){
            result = "ET";
        }else if (camera_OTA_version.contains("E10T")){
            result = "E10T";
        }else if (camera_OTA_version.contains("E30Z")){
            result = "E30Z";
        }

        return result;
    }







/**
 * Must run after setContentView and before any code that uses the view fields.
 */
void findGlobalUIControls() {
    circularProgressBar = (CircularProgressBar) findViewById(R.id.circularProgressBar);
    circle_text = (TextView) findViewById(R.id.circle_text_view);
    circle_subtext = (TextView) findViewById(R.id.circle_subtext_view);
    CommandTV = (TextView) findViewById(R.id.command_text);
    circle_icon = (ImageView) findViewById(R.id.circle_icon);
    gimbalDot = (GridLayout) findViewById(R.id.gimbal_dot);
    autopilotDot = (GridLayout) findViewById(R.id.autopilot_dot);
    cameraDot = (GridLayout) findViewById(R.id.camera_dot);
    camera_version_text = (TextView) findViewById(R.id.camera_version_text);
    autopilot_version_text = (TextView) findViewById(R.id.autopilot_version_text);
    gimbal_version_text = (TextView) findViewById(R.id.gimbal_version_text);
    MainRelativeLayout = (RelativeLayout) findViewById(R.id.main_relative_layout);

    settings_button = (ImageButton) findViewById(R.id.settings_button);
    camera_text = (TextView) findViewById(R.id.camera_text);
    datapilot_version_text = (TextView) findViewById(R.id.datapilot_version_text);
    updaterapp_version_text = (TextView) findViewById(R.id.updatehq_version_text);
    st16s_version_text = (TextView) findViewById(R.id.st16_version_text);
    // current_version_text starts on the camera row, the same view as camera_version_text, until
    // the version callback points it elsewhere.
    current_version_text = (TextView) findViewById(R.id.camera_version_text);
    firmware_version_bar = (LinearLayout) findViewById(R.id.versions_bar);
    apps_version_bar = (LinearLayout) findViewById(R.id.st16_versions_bar);
    // CircleTV and circle_text are bound to the same view, so percent text written through
    // CircleTV appears in the circle_text slot that the state methods show or hide.
    CircleTV =  (TextView) findViewById(R.id.circle_text_view);
    ConnectionStateTV = (TextView) findViewById(R.id.connection_state_text);


}








// GUI states
void updateGUI_Startup(){
    // Most updateGUI_ methods set the whole circle: subtext color and text, icon, tint and
    // animation, which of icon and percent text shows, dot backgrounds, progress and CommandTV.
    // The CommandTV text is what the next tap on the circle reads.
    circle_subtext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.fentarel_green));
    gimbalDot.setBackgroundResource(R.drawable.circle_trans);
    autopilotDot.setBackgroundResource(R.drawable.circle_trans);
    cameraDot.setBackgroundResource(R.drawable.circle_trans);

    circle_icon.setImageResource(R.mipmap.ic_sync_black_48dp);
    circle_icon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.fentarel_green));
    circle_icon.clearAnimation();
    circle_icon.setVisibility(View.VISIBLE);
    circle_text.setVisibility(View.GONE);
    circle_subtext.setVisibility(View.VISIBLE);
    circularProgressBar.setProgress(0.0f);
    // The startup command text makes a tap start the app update check.
    CommandTV.setText(R.string.command_startup);
    circle_subtext.setText(R.string.circle_startup);
}

/**
 * The checking state spins the icon until a version report replaces this screen.
 */
void updateGUI_CheckForUpdate_Checking(){
    circle_subtext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.fentarel_green));
    gimbalDot.setBackgroundResource(R.drawable.circle_trans);
    autopilotDot.setBackgroundResource(R.drawable.circle_trans);
    cameraDot.setBackgroundResource(R.drawable.circle_trans);

    circle_icon.setImageResource(R.mipmap.ic_sync_black_48dp);
    circle_icon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.fentarel_green));
    circle_icon.clearAnimation();
    // The old animation is cleared before the indefinite rotation starts.
    circle_icon.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_indefinitely));
    circle_icon.setVisibility(View.VISIBLE);
    circle_text.setVisibility(View.GONE);
    circle_subtext.setVisibility(View.VISIBLE);
    circularProgressBar.setProgress(0.0f);
    CommandTV.setText(R.string.command_please_wait);
    circle_subtext.setText(R.string.circle_checking);
}


/**
 * A tap then starts the firmware update and shows the firmware bar.
 */
void updateGUI_CheckForUpdate_UpdateAvailable() {

    circle_subtext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.fentarel_green));
    circle_icon.setImageResource(R.mipmap.ic_cloud_download_black_48dp);
    circle_icon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.fentarel_green));
    circle_icon.clearAnimation();
    gimbalDot.setBackgroundResource(R.drawable.circle_trans);
    autopilotDot.setBackgroundResource(R.drawable.circle_trans);
    cameraDot.setBackgroundResource(R.drawable.circle_trans);

    circle_icon.setVisibility(View.VISIBLE);
    circle_text.setVisibility(View.GONE);
    circle_subtext.setVisibility(View.VISIBLE);
    camera_version_text.setVisibility(View.VISIBLE);
    autopilot_version_text.setVisibility(View.VISIBLE);
    gimbal_version_text.setVisibility(View.VISIBLE);

    CommandTV.setText(R.string.command_tap_to_update_firmware);
    // Shows the firmware total summed by the per-component reports, for example 58 when Camera and
    // Autopilot are outdated.
    circle_subtext.setText(getString(R.string.download_mb, download_size));
    circularProgressBar.setProgress(0.0f);

}

    /**
     * The app counterpart of the update-available screen; a tap then starts the app update on the
     * apps bar.
     */
    void updateGUI_CheckForUpdate_UpdateAvailableApps() {

        circle_subtext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.fentarel_green));
        circle_icon.setImageResource(R.mipmap.ic_cloud_download_black_48dp);
        circle_icon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.fentarel_green));
        circle_icon.clearAnimation();
        gimbalDot.setBackgroundResource(R.drawable.circle_trans);
        autopilotDot.setBackgroundResource(R.drawable.circle_trans);
        cameraDot.setBackgroundResource(R.drawable.circle_trans);

        circle_icon.setVisibility(View.VISIBLE);
        circle_text.setVisibility(View.GONE);
        circle_subtext.setVisibility(View.VISIBLE);

        CommandTV.setText(R.string.command_tap_to_update_apps);
        circle_subtext.setText(getString(R.string.download_mb, download_app_size));
        circularProgressBar.setProgress(0.0f);

        // switch_to_startup=false means a battery at or below 30 % replaces this screen with the
        // low-battery state, while a higher level leaves it.
        check_st16s_battery(30, false);


    }

    /**
     * Shown when a Datapilot, M4 or ST16S Finished report arrives with 0 %.
     */
    void updateGUI_CheckForUpdate_DataPilotUpdateAvailable() {
        circle_subtext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.fentarel_green));
        circle_icon.setImageResource(R.mipmap.ic_cloud_download_black_48dp);
        circle_icon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.fentarel_green));
        circle_icon.clearAnimation();
        gimbalDot.setBackgroundResource(R.drawable.circle_trans);
        autopilotDot.setBackgroundResource(R.drawable.circle_trans);
        cameraDot.setBackgroundResource(R.drawable.circle_trans);

        circle_icon.setVisibility(View.VISIBLE);
        circle_text.setVisibility(View.GONE);
        circle_subtext.setVisibility(View.VISIBLE);
        circularProgressBar.setProgress(0.0f);
        CommandTV.setText(R.string.command_tap_to_update_datapilot);
        circle_subtext.setText(R.string.circle_tap_to_update_datapilot);
    }


    /**
     * Besides the check icon, this state makes the drone version texts visible again after the
     * per-component reports hid them.
     */
    void updateGUI_CheckForUpdate_UpToDate(){
        circle_subtext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.fentarel_green));

        circle_icon.setImageResource(R.mipmap.ic_done_black_48dp);
        circle_icon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.fentarel_green));
        circle_icon.clearAnimation();
        gimbalDot.setBackgroundResource(R.drawable.circle_trans);
        autopilotDot.setBackgroundResource(R.drawable.circle_trans);
        cameraDot.setBackgroundResource(R.drawable.circle_trans);

        circle_icon.setVisibility(View.VISIBLE);
        circle_text.setVisibility(View.GONE);
        circle_subtext.setVisibility(View.VISIBLE);
        camera_version_text.setVisibility(View.VISIBLE);
        autopilot_version_text.setVisibility(View.VISIBLE);
        gimbal_version_text.setVisibility(View.VISIBLE);
        circularProgressBar.setProgress(0.0f);

        CommandTV.setText(R.string.command_up_to_date);
        circle_subtext.setText(R.string.circle_up_to_date);

        // The green background here matches what the connection callbacks keep while the subtext
        // reads up to date.
        MainRelativeLayout.setBackgroundResource(R.color.fentarel_green);

    }


    /**
     * Shown for the Rebooting state; a tap then starts a fresh firmware version check.
     */
    void updateGUI_CheckForUpdate_AfterReboot(){
        circle_subtext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.fentarel_green));

        circle_icon.setImageResource(R.mipmap.ic_sync_black_48dp);
        circle_icon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.fentarel_green));
        circle_icon.clearAnimation();
        gimbalDot.setBackgroundResource(R.drawable.circle_trans);
        autopilotDot.setBackgroundResource(R.drawable.circle_trans);
        cameraDot.setBackgroundResource(R.drawable.circle_trans);

        circle_icon.setVisibility(View.VISIBLE);
        circle_text.setVisibility(View.GONE);
        circle_subtext.setVisibility(View.VISIBLE);
        circularProgressBar.setProgress(0.0f);

        CommandTV.setText(R.string.command_after_reboot);
        circle_subtext.setText(R.string.circle_after_reboot);

        MainRelativeLayout.setBackgroundResource(R.color.fentarel_orange);

    }

    /**
     * App up-to-date screen on a gray background; a tap runs the firmware version check again with
     * the firmware bar visible.
     */
    void updateGUI_CheckForUpdate_UpToDateApps(){
        circle_subtext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.fentarel_green));

        circle_icon.setImageResource(R.mipmap.ic_sync_black_48dp);
        circle_icon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.fentarel_green));
        circle_icon.clearAnimation();
        gimbalDot.setBackgroundResource(R.drawable.circle_trans);
        autopilotDot.setBackgroundResource(R.drawable.circle_trans);
        cameraDot.setBackgroundResource(R.drawable.circle_trans);

        circle_icon.setVisibility(View.VISIBLE);
        circle_text.setVisibility(View.GONE);
        circle_subtext.setVisibility(View.VISIBLE);
        camera_version_text.setVisibility(View.VISIBLE);
        autopilot_version_text.setVisibility(View.VISIBLE);
        gimbal_version_text.setVisibility(View.VISIBLE);
        circularProgressBar.setProgress(0.0f);

        CommandTV.setText(R.string.command_apps_up_to_date);
        circle_subtext.setText(R.string.circle_apps_up_to_date);

        MainRelativeLayout.setBackgroundResource(R.color.fentarel_gray);

    }


     /**
      * The error states turn the icon and subtext red; for this one, a tap starts a fresh version
      * check.
      */
     void updateGUI_CheckForUpdate_InstalledVersionTimeout() {
        circle_icon.setImageResource(R.mipmap.ic_error_black_48dp);
        circle_icon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.red)); //red for Error State
        circle_icon.clearAnimation();
        gimbalDot.setBackgroundResource(R.drawable.circle_trans);
        autopilotDot.setBackgroundResource(R.drawable.circle_trans);
        cameraDot.setBackgroundResource(R.drawable.circle_trans);

        circle_icon.setVisibility(View.VISIBLE);
        circle_text.setVisibility(View.GONE);
        circle_subtext.setVisibility(View.VISIBLE);
        circularProgressBar.setProgress(0.0f);
        circle_subtext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.red));//  red for Error state
        CommandTV.setText(R.string.command_installed_version_timeout);
        circle_subtext.setText(R.string.circle_installed_version_timeout);

    }


    /**
     * Drone low-battery screen; its command text makes a tap retry the firmware update.
     */
    void updateGUI_CheckForUpdate_BatteryTooLow() {
        circle_icon.setImageResource(R.mipmap.ic_error_black_48dp);
        circle_icon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.red)); //red for Error State
        circle_icon.clearAnimation();
        gimbalDot.setBackgroundResource(R.drawable.circle_trans);
        autopilotDot.setBackgroundResource(R.drawable.circle_trans);
        cameraDot.setBackgroundResource(R.drawable.circle_trans);

        circle_icon.setVisibility(View.VISIBLE);
        circle_text.setVisibility(View.GONE);
        circle_subtext.setVisibility(View.VISIBLE);
        circularProgressBar.setProgress(0.0f);
        circle_subtext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.red));//  red for Error state
        CommandTV.setText(R.string.command_drone_battery_too_low);
        circle_subtext.setText(R.string.circle_drone_battery_too_low);

    }

    /**
     * Controller low-battery screen; a tap re-reads the battery with switch_to_startup true.
     */
    void updateGUI_ST16SBatteryTooLow() {
        circle_icon.setImageResource(R.mipmap.ic_error_black_48dp);
        circle_icon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.red)); //red for Error State
        circle_icon.clearAnimation();
        gimbalDot.setBackgroundResource(R.drawable.circle_trans);
        autopilotDot.setBackgroundResource(R.drawable.circle_trans);
        cameraDot.setBackgroundResource(R.drawable.circle_trans);

        circle_icon.setVisibility(View.VISIBLE);
        circle_text.setVisibility(View.GONE);
        circle_subtext.setVisibility(View.VISIBLE);
        circularProgressBar.setProgress(0.0f);
        circle_subtext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.red));//  red for Error state
        CommandTV.setText(R.string.command_st16s_battery_too_low);
        circle_subtext.setText(R.string.circle_st16s_battery_too_low);

    }


    /**
     * Missing or full SD card screen; a tap retries the firmware update.
     */
    void updateGUI_CheckForUpdate_SDCardStorageTooLow() {
        circle_icon.setImageResource(R.mipmap.ic_error_black_48dp);
        circle_icon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.red)); //red for Error State
        circle_icon.clearAnimation();
        gimbalDot.setBackgroundResource(R.drawable.circle_trans);
        autopilotDot.setBackgroundResource(R.drawable.circle_trans);
        cameraDot.setBackgroundResource(R.drawable.circle_trans);

        circle_icon.setVisibility(View.VISIBLE);
        circle_text.setVisibility(View.GONE);
        circle_subtext.setVisibility(View.VISIBLE);
        circularProgressBar.setProgress(0.0f);
        circle_subtext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.red));//  red for Error state
        CommandTV.setText(R.string.command_sd_card_full);
        circle_subtext.setText(R.string.circle_sd_card_full);

    }



    /**
     * Server-timeout screen, also used for download timeouts; a tap starts a fresh version check.
     */
    void updateGUI_CheckForUpdate_LatestVersionTimeout() {
        circle_icon.setImageResource(R.mipmap.ic_error_black_48dp);
        circle_icon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.red));//  red for Error State
        circle_icon.clearAnimation();
        gimbalDot.setBackgroundResource(R.drawable.circle_trans);
        autopilotDot.setBackgroundResource(R.drawable.circle_trans);
        cameraDot.setBackgroundResource(R.drawable.circle_trans);

        circle_icon.setVisibility(View.VISIBLE);
        circle_text.setVisibility(View.GONE);
        circle_subtext.setVisibility(View.VISIBLE);
        circularProgressBar.setProgress(0.0f);

        circle_subtext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.red));//  red for Error state
        CommandTV.setText(R.string.command_server_timeout);
        circle_subtext.setText(R.string.circle_server_timeout);


    }


    /**
     * Hides the icon and shows the percent slot. The caller sets CommandTV, the dots and the
     * percent around this call.
     */
    void updateGUI_Downloading() {

        circle_subtext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.fentarel_green));
        circle_icon.clearAnimation();
        circle_icon.setVisibility(View.GONE);
        circle_text.setVisibility(View.VISIBLE);
        circle_subtext.setVisibility(View.VISIBLE);
        circularProgressBar.setProgress(0.0f);

        circle_subtext.setText(R.string.circle_downloading);


    }


    /**
     * Same layout as downloading with the uploading subtext; the caller sets the orange background
     * and the dots.
     */
    void updateGUI_Uploading() {

        circle_icon.clearAnimation();
        circle_subtext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.fentarel_green));
        circle_icon.setVisibility(View.GONE);
        circle_text.setVisibility(View.VISIBLE);
        circle_subtext.setVisibility(View.VISIBLE);
        circularProgressBar.setProgress(0.0f);
        circle_subtext.setText(R.string.circle_uploading);

    }


    /**
     * Does not change CommandTV, so the previous command text stays active for the next tap.
     */
    void updateGUI_Connecting(){
        circle_subtext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.fentarel_green));

        circle_icon.setImageResource(R.mipmap.ic_sync_black_48dp);
        circle_icon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.fentarel_green));
        circle_icon.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_indefinitely));
        circle_icon.setVisibility(View.VISIBLE);
        circle_text.setVisibility(View.GONE);
        circle_subtext.setVisibility(View.VISIBLE);
        circularProgressBar.setProgress(0.0f);

        circle_subtext.setText(R.string.circle_connecting);

    }


    /**
     * Sets the checking-M4 command text, which has no tap branch of its own.
     */
    void updateGUI_CheckingM4(){
        circle_subtext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.fentarel_green));

        circle_icon.setImageResource(R.mipmap.ic_sync_black_48dp);
        circle_icon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.fentarel_green));
        circle_icon.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_indefinitely));
        circle_icon.setVisibility(View.VISIBLE);
        circle_text.setVisibility(View.GONE);
        circle_subtext.setVisibility(View.VISIBLE);
        circularProgressBar.setProgress(0.0f);
        CommandTV.setText(R.string.command_checking_m4);

        circle_subtext.setText(R.string.circle_checking_m4);

    }



    /**
     * Uses the clockwise rotation and the command_extracting string as subtext; CommandTV keeps
     * the component name set by the uploading case.
     */
    void updateGUI_Extracting(){
        circle_subtext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.fentarel_green));
        circle_icon.setImageResource(R.mipmap.ic_settings_black_48dp);
        circle_icon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.fentarel_green));
        circle_icon.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_indefinitely_clockwise));
        circle_icon.setVisibility(View.VISIBLE);
        circle_text.setVisibility(View.GONE);
        circle_subtext.setVisibility(View.VISIBLE);
        circularProgressBar.setProgress(0.0f);

        circle_subtext.setText(R.string.command_extracting);

    }


    /**
     * Leaves the progress bar untouched, so the percent set by the Flashing case stays visible.
     */
    void updateGUI_Flashing(){
        circle_subtext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.fentarel_green));
        circle_icon.setImageResource(R.mipmap.ic_settings_black_48dp);
        circle_icon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.fentarel_green));
        circle_icon.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_indefinitely_clockwise));
        circle_icon.setVisibility(View.VISIBLE);
        circle_text.setVisibility(View.GONE);
        circle_subtext.setVisibility(View.VISIBLE);

        circle_subtext.setText(R.string.command_flashing);

    }

} // end of activity
