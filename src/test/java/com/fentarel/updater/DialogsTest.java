/*
 * Drives UpdateActivity under Robolectric through its settings dialog, the vehicle and internet
 * network choosers, the registration page and Wi-Fi switching. The shadow WifiManager stands in
 * for the host's saved networks and scan results. Helpers add saved networks, deliver a finished
 * scan as a broadcast and run the main looper, and read chooser rows back as text with an asterisk
 * on the marked row. Dialogs are found by fragment tag, so each step that opens or closes one is
 * followed by idle() before the next lookup. The drone_ssid and file_download_ssid preferences are
 * set before start and read back after taps.
 */
package com.fentarel.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.fentarel.sdk.Update;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Settings, the two Wi-Fi choosers, the Wi-Fi connection and registration. */
public class DialogsTest extends Host {

    /**
     * This is the application's WifiManager; the helpers below configure its shadow.
     */
    final WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);

    /** The host's saved networks, by SSID; returns the network id of the last. */
    int saved(String... ssids) {
        // Starts at -1, so with no SSIDs the caller gets -1. Otherwise each addNetwork overwrites
        // it and the id of the last network wins.
        int id = -1;
        for (String ssid : ssids) {
            WifiConfiguration config = new WifiConfiguration();
            // WifiConfiguration stores an SSID in double quotes, so HomeNet is saved as "HomeNet"
            // with the quotes.
            config.SSID = "\"" + ssid + "\"";
            id = wifi.addNetwork(config);
        }
        return id;
    }

    /** The host finishes a scan that found these networks. */
    void scanFinds(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        // Only the SSID varies and every other field is fixed, so a repeated SSID in the list
        // yields identical results.
        for (String ssid : ssids) results.add(ShadowScanResult.newInstance(ssid, "00:00:00:00:00:00", "", -50, 2412));
        shadowOf(wifi).setScanResults(results);
        // Setting the results alone notifies nobody. The broadcast reaches receivers registered
        // for SCAN_RESULTS_AVAILABLE_ACTION, and idle() then lets them run on the main looper.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();
    }

    View view(String tag, int id) {
        // Throws NullPointerException if no fragment currently has this tag.
        return dialog(tag).getView().findViewById(id);
    }

    /** The chooser's rows, with "*" after the one marked as chosen. */
    List<String> rows(String tag, int listId) {
        List<String> rows = new ArrayList<>();
        ViewGroup list = (ViewGroup) view(tag, listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only VISIBLE counts as marked; INVISIBLE and GONE both read as unmarked.
            boolean marked = row.findViewById(R.id.done_icon).getVisibility() == View.VISIBLE;
            rows.add(((TextView) row.findViewById(R.id.ssid_name)).getText() + (marked ? "*" : ""));
        }
        return rows;
    }

    void tapRow(String tag, int listId, int index) {
        ((ViewGroup) view(tag, listId)).getChildAt(index).performClick();
        // performClick runs the row's listener at once, but anything that listener posts runs only
        // when the looper is idled.
        idle();
    }

    /**
     * The settings dialog shows both saved SSIDs. Its internet button swaps it for the chooser,
     * and closing the chooser brings back a settings dialog, now under the settings_dialog tag.
     * That dialog's register button replaces it with the register page.
     */
    @Test
    public void settingsShowsTheSavedNetworksAndOpensEachChoice() {
        save("drone_ssid", "E90_1234");
        save("file_download_ssid", "HomeNet");
        activity = StartExample.start(80);
        click(R.id.settings_button);
        assertEquals("E90_1234", ((TextView) view("custom_dialog", R.id.drone_ssid_text)).getText().toString());
        assertEquals("HomeNet", ((TextView) view("custom_dialog", R.id.internet_ssid_text)).getText().toString());

        view("custom_dialog", R.id.set_internet_ssid_button).performClick();
        idle();
        // The dialog found under custom_dialog is gone once the chooser opens.
        assertNull(dialog("custom_dialog"));
        view("internet_selection", R.id.close_register_frame_button).performClick();
        idle();
        assertNotNull(dialog("settings_dialog"));

        view("settings_dialog", R.id.register_button).performClick();
        idle();
        assertNull(dialog("settings_dialog"));
        assertNotNull(dialog("register_dialog"));
    }

    /**
     * Saved networks are four SSIDs: three vehicle-style names plus HomeNet. drone_ssid already
     * holds the first vehicle name, E90_B, so that row starts marked.
     */
    @Test
    public void droneChooserListsVehicleNetworksAndSavesTheTappedOne() {
        save("drone_ssid", "E90_B");
        save("file_download_ssid", "HomeNet");
        saved("E90_B", "E50_OLD", "HomeNet", "E30Z_Z");
        activity = StartExample.start(80);
        click(R.id.settings_button);
        view("custom_dialog", R.id.set_drone_ssid_button).performClick();
        idle();
        // Reads Scanning... until a scan result arrives, then Refresh.
        assertEquals("Scanning...", ((Button) view("drone_selection", R.id.refresh_button)).getText().toString());

        scanFinds("HomeNet", "E90_B", "E10T_A", "E90_B", "E30Z_Z", "Other");
        // Expected layout: the in-range but unsaved vehicle name comes first, tagged UNPAIRED
        // VEHICLE. The saved ones in range follow, then saved ones out of range, tagged INACTIVE.
        // HomeNet and Other never appear, and the duplicate scan entry shows once.
        assertEquals(List.of("E10T_A (UNPAIRED VEHICLE)", "E30Z_Z", "E90_B*", "E50_OLD (INACTIVE)"), rows("drone_selection", R.id.drone_ssid_list_layout));
        assertEquals("Refresh", ((Button) view("drone_selection", R.id.refresh_button)).getText().toString());

        // Row 3 is the saved network that is out of range. Tapping it still stores it in
        // drone_ssid and moves the mark to it.
        tapRow("drone_selection", R.id.drone_ssid_list_layout, 3);
        assertEquals("E50_OLD", prefs().getString("drone_ssid", ""));
        assertEquals(List.of("E10T_A (UNPAIRED VEHICLE)", "E30Z_Z", "E90_B", "E50_OLD (INACTIVE)*"), rows("drone_selection", R.id.drone_ssid_list_layout));

        view("drone_selection", R.id.refresh_button).performClick();
        scanFinds("E90_B");
        // After the rescan only E90_B is in range, so E30Z_Z joins the inactive rows and the mark
        // stays on the network tapped before.
        assertEquals(List.of("E90_B", "E50_OLD (INACTIVE)*", "E30Z_Z (INACTIVE)"), rows("drone_selection", R.id.drone_ssid_list_layout));

        // Recreating the activity closes the chooser, which then stops listening for scans.
        activity.recreate();
        idle();
        // No assertion follows, so the test passes as long as delivering this late scan throws
        // nothing.
        scanFinds("E90_B");
    }

    /**
     * The scan finds a vehicle network that is in range but not saved on the host. Tapping it
     * leaves drone_ssid empty and shows a notice instead.
     */
    @Test
    public void unpairedVehicleShowsTheNoticeWithASettingsButton() {
        save("file_download_ssid", "HomeNet");
        activity = StartExample.start(80);
        click(R.id.settings_button);
        view("custom_dialog", R.id.set_drone_ssid_button).performClick();
        idle();
        scanFinds("E90_NEW");
        tapRow("drone_selection", R.id.drone_ssid_list_layout, 0);

        Dialog notice = alert("The vehicle E90_NEW has not been paired to this ST16 yet. Please initiate a connection in DataPilot or Android WiFi settings and try again.");
        assertEquals("", prefs().getString("drone_ssid", ""));
        Button settings = notice.findViewById(R.id.config);
        assertEquals("Settings", settings.getText().toString());
        settings.performClick();
        idle();
        // The notice's button launches the system Wi-Fi settings screen.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Leaving the app for that screen must not end it, whereas StartTest shows that leaving
        // without an install under way does.
        assertFalse(endsApp(() -> activity.onUserLeaveHint()));
        // Going to settings closes the chooser and leaves the settings dialog open for the return.
        assertNull(dialog("drone_selection"));
        assertNotNull(dialog("settings_dialog"));
    }

    /**
     * With no file_download_ssid saved, the internet chooser is already open right after start.
     */
    @Test
    public void internetChooserListsOtherNetworksSavesTheTapAndConnectsOnClose() {
        int office = saved("HomeNet", "E90_B", "Office");
        activity = StartExample.start(80);
        assertNotNull(dialog("internet_selection"));

        // Expected from this scan: E90_B and CGO3P_1 are left out and the empty SSID is dropped.
        // Cafe appears once, tagged UNPAIRED HOTSPOT because it is not saved. The saved HomeNet
        // and Office follow.
        scanFinds("Office", "Cafe", "E90_B", "HomeNet", "CGO3P_1", "Cafe", "");
        assertEquals(List.of("Cafe (UNPAIRED HOTSPOT)", "HomeNet", "Office"), rows("internet_selection", R.id.internet_ssid_list_layout));

        tapRow("internet_selection", R.id.internet_ssid_list_layout, 2);
        assertEquals("Office", prefs().getString("file_download_ssid", ""));
        assertEquals(List.of("Cafe (UNPAIRED HOTSPOT)", "HomeNet", "Office*"), rows("internet_selection", R.id.internet_ssid_list_layout));

        // Closing the chooser connects to the chosen network. The status line names it, and the
        // shadow records Office's id, returned by saved(), as the last enabled network.
        view("internet_selection", R.id.close_register_frame_button).performClick();
        idle();
        assertEquals("Connecting to Office", text(R.id.connection_state_text));
        assertEquals(office, (int) shadowOf(wifi).getLastEnabledNetwork().first);
    }

    /**
     * Expected sequence: a ConnectingToVehicle report while Wi-Fi is off turns Wi-Fi on and names
     * the saved vehicle network. VehicleNotFound then enables that network by its saved id. Once
     * the connection info reports that SSID, the next VehicleNotFound shows it as connected.
     */
    @Test
    public void savedVehicleNetworkIsSwitchedToAfterEnablingWifi() {
        save("drone_ssid", "E90_B");
        save("file_download_ssid", "HomeNet");
        int vehicle = saved("HomeNet", "E90_B");
        activity = StartExample.start(80);
        // Tapping the circle starts the app check, which hands the progress listener that
        // progress() reports through.
        click(R.id.circularProgressBar);

        wifi.setWifiEnabled(false);
        progress(0, Update.UpdateState.updateState.ConnectingToVehicle, Update.UpdateComponent.UpdateComponentID.None);
        assertTrue(wifi.isWifiEnabled());
        assertEquals("Connecting to E90_B", text(R.id.connection_state_text));

        progress(0, Update.UpdateState.updateState.VehicleNotFound, Update.UpdateComponent.UpdateComponentID.None);
        assertEquals(vehicle, (int) shadowOf(wifi).getLastEnabledNetwork().first);

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("E90_B");
        shadowOf(wifi).setConnectionInfo(info);
        progress(0, Update.UpdateState.updateState.VehicleNotFound, Update.UpdateComponent.UpdateComponentID.None);
        assertEquals("Connected to E90_B", text(R.id.connection_state_text));
    }

    /**
     * The read uses a default of true, so asserting false proves Retry wrote
     * never_ask_again_to_register as false. On a later ask, Config stores true.
     */
    @Test
    public void registrationQuestionSavesNeverButNotLater() {
        activity = StartExample.start(80);
        alert(activity.getString(R.string.register_product)).findViewById(R.id.retry).performClick();
        idle();
        assertNull(alert(activity.getString(R.string.register_product)));
        assertFalse(prefs().getBoolean("never_ask_again_to_register", true));

        // Asks again directly so that the other button can be tried on a fresh dialog.
        activity.askForRegistration(false);
        alert(activity.getString(R.string.register_product)).findViewById(R.id.config).performClick();
        assertTrue(prefs().getBoolean("never_ask_again_to_register", false));
    }

    /**
     * Choosing cancel on the register question opens the registration page in a WebView.
     */
    @Test
    public void registerPageRetriesElevenTimesThenAlertsAndClosingAsksAgain() {
        save("file_download_ssid", "HomeNet");
        activity = StartExample.start(80);
        alert(activity.getString(R.string.register_product)).findViewById(R.id.cancel).performClick();
        idle();
        WebView page = (WebView) view("register_dialog", R.id.register_webview);
        assertEquals("https://tinyurl.com/h520reg", shadowOf(page).getLastLoadedUrl());

        WebViewClient client = shadowOf(page).getWebViewClient();
        String failure = "Can't connect to registration server.";
        // Two rounds: in each, eleven load errors pass silently and the twelfth brings up the
        // failure alert. Round one answers Retry, and round two again needs twelve errors, so the
        // count starts over. Round two answers cancel, which closes the page and asks about
        // registering another product.
        for (int round = 0; round < 2; round++) {
            // The same error code, description and address are passed each time; only the number
            // of calls matters here.
            for (int i = 0; i < 11; i++) client.onReceivedError(page, -2, "", "https://tinyurl.com/h520reg");
            assertNull(alert(failure));
            client.onReceivedError(page, -2, "", "https://tinyurl.com/h520reg");
            Dialog alert = alert(failure);
            assertEquals("Retry", ((Button) alert.findViewById(R.id.retry)).getText().toString());
            assertEquals("Config", ((Button) alert.findViewById(R.id.config)).getText().toString());
            alert.findViewById(round == 0 ? R.id.retry : R.id.cancel).performClick();
            idle();
        }
        assertNull(dialog("register_dialog"));
        assertNotNull(alert(activity.getString(R.string.register_another_product)));

        // Closing the page stops its reloads.
        alert(activity.getString(R.string.register_another_product)).findViewById(R.id.cancel).performClick();
        idle();
        // Cancel on the second question reopens the page, so its WebView is looked up afresh.
        page = (WebView) view("register_dialog", R.id.register_webview);
        view("register_dialog", R.id.close_register_frame_button).performClick();
        idle();
        // Loads a blank page, then advances the clock three seconds. A reload still scheduled
        // would replace the last loaded address, so about:blank surviving shows the reloads
        // stopped.
        page.loadUrl("about:blank");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
    }

    /**
     * Recreates the activity with the internet chooser and the register page both open, then
     * delivers a scan. The test relies only on nothing being thrown.
     */
    @Test
    public void recreatingTheActivityClosesTheChooserAndThePageQuietly() {
        activity = StartExample.start(80);
        assertNotNull(dialog("internet_selection"));
        alert(activity.getString(R.string.register_product)).findViewById(R.id.cancel).performClick();
        idle();
        assertNotNull(dialog("register_dialog"));

        activity.recreate();
        idle();
        scanFinds("HomeNet");
    }
}
