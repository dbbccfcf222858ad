/*
 * Plays the vehicle and update server through Host.version and Host.progress to drive
 * UpdateActivity's two phases. The first tap on the circle starts an app check, which reports
 * through the listeners handed to doAppUpdateCpp. Further taps start a firmware check and update
 * through checkVersionsCpp and doUpdateCpp. Host sends progress to doUpdateCpp's listener when one
 * was handed, and otherwise to doAppUpdateCpp's. Tests therefore remove or restore Jni.handed
 * entries, either to observe a fresh call or to keep reporting to an earlier listener. Each test
 * then asserts the texts, version rows, dots and background that follow, and which call a tap
 * makes next.
 */
package com.fentarel.updater;

import static com.fentarel.sdk.Update.UpdateComponent.UpdateComponentID.*;
import static com.fentarel.sdk.Update.UpdateInstruction.UpdateInstructionID.*;
import static com.fentarel.sdk.Update.UpdateState.updateState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.IUpgradeManager;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.fentarel.sdk.Connection;
import com.fentarel.sdk.FentarelSt16;
import com.fentarel.sdk.Jni;
import com.fentarel.sdk.Update;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Checking and installing updates, the connection line, reboot notices. */
public class UpdateTest extends Host {

    /**
     * Saves an internet network, starts on the controller at 80 percent and taps the circle, which
     * calls doAppUpdateCpp.
     */
    void startAndTap() {
        save("file_download_ssid", "HomeNet");
        activity = StartExample.start(80);
        click(R.id.circularProgressBar);
    }

    /**
     * Sequence: apps are reported up to date, a tap starts the firmware check, a minor firmware
     * update is reported, and the final tap starts doUpdateCpp.
     */
    void toFirmwareUpdateAvailable() {
        startAndTap();
        version(Apps, UP_TO_DATE, "", "");
        click(R.id.circularProgressBar);
        version(Firmware, MINOR_FIRMWARE_UPDATE_AVAILABLE, "", "");
        click(R.id.circularProgressBar);
    }

    @Test
    public void appCheckFillsTheRowsAndOffersTheUpdate() {
        startAndTap();
        // The flag is true on this first tap; the tap that accepts an offered app update passes
        // false (see the install test below).
        assertEquals(true, handed("doAppUpdateCpp")[2]);

        // Each component reports separately, and the Apps report that follows sets the circle and
        // command texts.
        version(Datapilot, MINOR_FIRMWARE_UPDATE_AVAILABLE, "1.5.10.1234.abc", "1.6.0.1300.abc");
        version(UpdaterApp, UP_TO_DATE, "1.6.12", "1.6.12");
        version(ST16S, MINOR_FIRMWARE_UPDATE_AVAILABLE, "ST16S_CONTROLLER_1.1_a", "ST16S_CONTROLLER_1.2_a");
        version(M4, UP_TO_DATE, "v1.2.3", "v1.2.3");
        version(Apps, MINOR_FIRMWARE_UPDATE_AVAILABLE, "", "");

        // Versions are cut to their numeric part, so 1.5.10.1234.abc becomes 1.5.10.1234. A
        // differing installed and latest version are joined with an arrow.
        assertEquals("1.5.10.1234 → 1.6.0.1300", text(R.id.datapilot_version_text));
        assertEquals("1.6.12", text(R.id.updatehq_version_text));
        // The controller row combines two reports: M4's v1.2.3 as the TX line, and the controller
        // version without prefix and suffix, 1.1 → 1.2.
        assertEquals("TX 1.2.3\nSystem 1.1 → 1.2", text(R.id.st16_version_text));
        // No report here carries a size, yet 406 MB appears.
        assertEquals("Update available (406 MB)", text(R.id.circle_subtext_view));
        assertEquals(activity.getString(R.string.command_tap_to_update_apps), text(R.id.command_text));
    }

    @Test
    public void appsSummaryShowsUpToDateOrTimeout() {
        startAndTap();
        version(Apps, UP_TO_DATE, "", "");
        assertEquals(activity.getString(R.string.command_apps_up_to_date), text(R.id.command_text));
        assertEquals(color(R.color.fentarel_gray), background());

        // A later Apps report replaces the earlier summary text.
        version(Apps, CHECK_LATEST_VERSION_TIMEOUT, "", "");
        assertEquals(activity.getString(R.string.command_server_timeout), text(R.id.command_text));
    }

    /**
     * An unknown M4 version makes the activity ask the controller. Its answer 1, 2, 3 must come
     * back as v1.2.3 and restart the app check.
     */
    @Test
    public void unknownM4VersionIsAskedOfTheControllerAndReportedAgain() {
        startAndTap();
        version(M4, INSTALLED_VERSION_UNKNOWN, "", "");
        assertEquals(activity.getString(R.string.command_checking_m4), text(R.id.command_text));

        // Removed first so that the restarted app check shows up as a new entry.
        Jni.handed.remove("doAppUpdateCpp");
        ((FentarelSt16.VersionListener) handed("getVersionAsyncCpp")[0]).onCallback(1, 2, 3);
        assertEquals("v1.2.3", handed("setDataPilotVersionCpp")[3]);
        assertEquals(true, handed("doAppUpdateCpp")[2]);
    }

    /**
     * Each unknown M4 report shows one more dot, cycling through one, two, three and none. After
     * 29 reports the version handed on is still v0.0.0; the 30th stops waiting and hands on
     * v0.0.1.
     */
    @Test
    public void m4VersionWaitShowsDotsAndFallsBackAfterThirtyTries() {
        startAndTap();
        String[] dots = {".", "..", "...", ""};
        for (int i = 0; i < 29; i++) {
            version(M4, INSTALLED_VERSION_UNKNOWN, "", "");
            assertEquals(dots[i % 4], text(R.id.st16_version_text));
        }
        assertEquals("v0.0.0", handed("setDataPilotVersionCpp")[3]);
        version(M4, INSTALLED_VERSION_UNKNOWN, "", "");
        assertEquals("v0.0.1", handed("setDataPilotVersionCpp")[3]);
    }

    @Test
    public void dataPilotInstallOpensThePackageInstallerThenTheRebootNotice() {
        startAndTap();
        version(Datapilot, MINOR_FIRMWARE_UPDATE_AVAILABLE, "1.5.10.1234.abc", "1.6.0.1300.abc");
        version(Apps, MINOR_FIRMWARE_UPDATE_AVAILABLE, "", "");
        click(R.id.circularProgressBar);
        // Tapping while an app update is offered calls doAppUpdateCpp again, now with false.
        assertEquals(false, handed("doAppUpdateCpp")[2]);

        progress(42, Downloading, Datapilot);
        assertEquals("42%", text(R.id.circle_text_view));
        assertEquals(activity.getString(R.string.circle_downloading), text(R.id.circle_subtext_view));
        // During an app update the command line names the component being handled.
        assertEquals("DataPilot", text(R.id.command_text));

        // Flashing an app component opens the system package installer on the downloaded file.
        progress(0, Flashing, Datapilot);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("/sdcard/datapilot.apk", install.getData().getPath());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // The next Apps report shows the controller reboot notice. It writes
        // has_just_updated_datapilot false, which is proven because the read defaults to true.
        version(Apps, UP_TO_DATE, "", "");
        assertNotNull(dialog("reboot_st16s_dialog"));
        assertFalse(prefs().getBoolean("has_just_updated_datapilot", true));
    }

    /**
     * A fake upgrade service, registered under the system service name, records each call as type,
     * path, reboot flag and class name.
     */
    @Test
    public void controllerInstallsGoThroughTheUpgradeServiceAndM4LeadsToTheRebootNotice() {
        List<String> upgrades = new ArrayList<>();
        IUpgradeManager service = (type, path, reboot, packageName, className) -> upgrades.add(type + " " + path + " " + reboot + " " + className);
        shadowOf(RuntimeEnvironment.getApplication()).setSystemService("fentarelUpgrade", service);
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "ST16S_CONTROLLER_1.2_a");
        startAndTap();

        // The updater app also goes through the package installer, while the controller system and
        // then M4 go to the upgrade service, in that order.
        progress(0, Flashing, UpdaterApp);
        assertEquals("/sdcard/updaterapp.apk", shadowOf(activity).getNextStartedActivity().getData().getPath());
        progress(0, Flashing, ST16S);
        progress(0, Flashing, M4);
        assertEquals("4 /data/media/0/update.zip true com.fentarel.updater.UpdateActivity", upgrades.get(0));
        assertEquals("1 /data/media/0/tx.bin true com.fentarel.updater.UpdateActivity", upgrades.get(1));

        // A freshly built activity runs the app check again. On an up-to-date report it shows the
        // reboot notice and writes has_just_updated_m4 false.
        Jni.handed.clear();
        activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        assertEquals(true, handed("doAppUpdateCpp")[2]);
        version(Apps, UP_TO_DATE, "", "");
        assertNotNull(dialog("reboot_st16s_dialog"));
        assertFalse(prefs().getBoolean("has_just_updated_m4", true));
    }

    @Test
    public void firmwareCheckFillsTheRowsAndOffersTheUpdate() {
        startAndTap();
        version(Apps, UP_TO_DATE, "", "");
        click(R.id.circularProgressBar);
        // The firmware check's second argument is true on this tap.
        assertEquals(true, handed("checkVersionsCpp")[1]);
        assertEquals(activity.getString(R.string.command_please_wait), text(R.id.command_text));

        // Camera versions lose the leading v and the underscore suffix, so v1.0.1_E90 becomes
        // 1.0.1. The suffix then appears in the camera label.
        version(Camera, MINOR_FIRMWARE_UPDATE_AVAILABLE, "v1.0.1_E90", "v1.0.2_E90");
        version(Gimbal, UP_TO_DATE, "v3.0", "v3.0");
        // Only the part after the hyphen is kept, so v1.2.3-2.0.1 becomes 2.0.1.
        version(Autopilot, MAJOR_FIRMWARE_UPDATE_AVAILABLE, "v1.2.3-2.0.1", "v1.2.3-2.1.0");
        version(Firmware, MINOR_FIRMWARE_UPDATE_AVAILABLE, "", "");

        assertEquals("1.0.1 → 1.0.2", text(R.id.camera_version_text));
        assertEquals("Camera E90", text(R.id.camera_text));
        assertEquals("3.0", text(R.id.gimbal_version_text));
        assertEquals("2.0.1 → 2.1.0", text(R.id.autopilot_version_text));
        assertEquals("Update available (58 MB)", text(R.id.circle_subtext_view));
        assertEquals(activity.getString(R.string.command_tap_to_update_firmware), text(R.id.command_text));

        // A later UP_TO_DATE firmware report switches the circle text and background to the
        // up-to-date state.
        version(Firmware, UP_TO_DATE, "", "");
        assertEquals(activity.getString(R.string.circle_up_to_date), text(R.id.circle_subtext_view));
        assertEquals(color(R.color.fentarel_green), background());
    }

    @Test
    public void unknownVersionsConnectToTheInternetOrTheVehicle() {
        startAndTap();
        // An unknown latest version is expected to connect to the saved internet network and show
        // a dash. An unknown installed version is expected to open the vehicle chooser and show
        // dots.
        version(Camera, LATEST_VERSION_UNKNOWN, "", "");
        assertEquals("Connecting to HomeNet", text(R.id.connection_state_text));
        assertEquals("-", text(R.id.camera_version_text));

        version(Gimbal, INSTALLED_VERSION_UNKNOWN, "", "");
        assertNotNull(dialog("drone_selection"));
        assertEquals("...", text(R.id.gimbal_version_text));
    }

    @Test
    public void firmwareUpdateShowsEachStateAndTheComponentDots() {
        toFirmwareUpdateAvailable();
        assertNotNull(handed("doUpdateCpp"));

        // While Camera downloads, its dot is plain and the gimbal dot is already green.
        progress(50, Downloading, Camera);
        assertEquals("50%", text(R.id.circle_text_view));
        assertEquals("Camera", text(R.id.command_text));
        assertEquals(R.drawable.circle, backgroundRes(R.id.camera_dot));
        assertEquals(R.drawable.circle_green, backgroundRes(R.id.gimbal_dot));
        assertEquals(color(R.color.fentarel_gray), background());

        // Uploading shows the extracting text on an orange background.
        progress(100, Uploading, Camera);
        assertEquals(activity.getString(R.string.command_extracting), text(R.id.circle_subtext_view));
        assertEquals(color(R.color.fentarel_orange), background());

        progress(100, Flashing, Autopilot);
        assertEquals("Flight Control", text(R.id.command_text));
        assertEquals(activity.getString(R.string.command_flashing), text(R.id.circle_subtext_view));
        assertEquals(R.drawable.circle_green, backgroundRes(R.id.autopilot_dot));

        // Rebooting opens the vehicle reboot notice.
        progress(0, Rebooting, Camera);
        assertEquals(activity.getString(R.string.command_after_reboot), text(R.id.command_text));
        assertNotNull(dialog("reboot_dialog"));

        // Removed first so that the Finished report can prove it starts a new firmware check.
        Jni.handed.remove("checkVersionsCpp");
        progress(0, Finished, Camera);
        assertNotNull(handed("checkVersionsCpp"));
        assertEquals(activity.getString(R.string.command_please_wait), text(R.id.command_text));
    }

    @Test
    public void tappingAfterEachFirmwareOutcomeAsksTheRightCallAgain() {
        toFirmwareUpdateAvailable();
        // Each row holds a failed state, the text it must show, and the call the next tap must
        // make. Battery and SD card outcomes retry the update; the others go back to checking.
        Object[][] outcomes = {
                {BatteryTooLow, R.string.command_drone_battery_too_low, "doUpdateCpp"},
                {SDCardNotInserted, R.string.command_sd_card_full, "doUpdateCpp"},
                {Error, R.string.command_error, "checkVersionsCpp"},
                {DownloadingTimeout, R.string.command_server_timeout, "checkVersionsCpp"},
                {UploadingTimeout, R.string.command_installed_version_timeout, "checkVersionsCpp"},
        };
        for (Object[] outcome : outcomes) {
            progress(0, (Update.UpdateState.updateState) outcome[0], Camera);
            assertEquals(activity.getString((Integer) outcome[1]), text(R.id.command_text));
            // Kept and put back after the tap, so the next outcome still reports through the same
            // listener even if the tap replaced or removed it.
            Object[] listener = handed("doUpdateCpp");
            Jni.handed.remove(outcome[2]);
            click(R.id.circularProgressBar);
            // The state's name is the failure message, so a wrong mapping names its row.
            assertNotNull(outcome[0].toString(), handed((String) outcome[2]));
            Jni.handed.put("doUpdateCpp", listener);
        }
    }

    @Test
    public void connectionCallbacksUpdateTheLineAndBackground() {
        startAndTap();
        // A discover alone is expected to show Disconnected on orange.
        Connection.Listener connection = (Connection.Listener) handed("addListenerCpp")[0];
        connection.onDiscoverCallback();
        idle();
        assertEquals("Disconnected", text(R.id.connection_state_text));
        assertEquals(color(R.color.fentarel_orange), background());

        // Nineteen timeouts in a row leave the background orange; the twentieth turns it gray.
        for (int i = 0; i < 19; i++) connection.onTimeoutCallback();
        idle();
        assertEquals(color(R.color.fentarel_orange), background());
        connection.onTimeoutCallback();
        idle();
        assertEquals(color(R.color.fentarel_gray), background());

        // Once firmware is reported up to date, a discover turns the background green.
        version(Firmware, UP_TO_DATE, "", "");
        connection.onDiscoverCallback();
        idle();
        assertEquals(color(R.color.fentarel_green), background());
    }

    @Test
    public void rebootNoticesCloseAndCanShowAgain() {
        save("has_just_updated_m4", true);
        startAndTap();
        version(Apps, UP_TO_DATE, "", "");
        // Cancelling the controller reboot notice must clear RebootDialogOpened.
        dialog("reboot_st16s_dialog").getDialog().cancel();
        idle();
        assertFalse(activity.RebootDialogOpened);

        // The vehicle notice closes through its own button, which also clears the flag, so a
        // second Rebooting shows it again.
        progress(0, Rebooting, Camera);
        View close = dialog("reboot_dialog").getView().findViewById(R.id.close_reboot_frame_button);
        close.performClick();
        idle();
        assertNull(dialog("reboot_dialog"));
        assertFalse(activity.RebootDialogOpened);

        progress(0, Rebooting, Camera);
        assertNotNull(dialog("reboot_dialog"));
        // Recreating the activity closes the notice quietly.
        activity.recreate();
        idle();
    }
}
