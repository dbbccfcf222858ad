/*
 * Covers what UpdateActivity does at start and on leaving. On the controller that StartExample
 * sets up, it asks about registration, connects, and hands its initial versions to the SDK. It
 * heeds a low battery and the never-register preference. On other devices it shows an
 * unsupported-device dialog. On back, or on leaving, it ends the process unless an app install is
 * under way. Exit is observed through endsApp, which blocks the real System.exit.
 */
package com.fentarel.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Starting on the controller or elsewhere, and leaving. */
public class StartTest extends Host {

    /**
     * A battery level of 31 sits just above the threshold tested next, so startup goes ahead with
     * the normal texts.
     */
    @Test
    public void startOnControllerAsksToRegisterAndHandsOnTheConnection() {
        activity = StartExample.start(31);

        assertNotNull(alert(activity.getString(R.string.register_product)));

        assertNotNull(handed("addConnectionCpp"));
        // Compared by identity, the handed listener must be the activity's own connectionListener
        // field.
        assertSame(activity.connectionListener, handed("addListenerCpp")[0]);
        assertNotNull(handed("enableUpdateExtensionCpp"));
        assertNotNull(handed("initCpp"));
        assertEquals(Arrays.asList("0.0.0", "1.6.12", "ST16S_CONTROLLER_0.0.1", "v0.0.0"), Arrays.asList(handed("setDataPilotVersionCpp")));

        assertEquals(activity.getString(R.string.command_startup), text(R.id.command_text));
        assertEquals(activity.getString(R.string.circle_startup), text(R.id.circle_subtext_view));
    }

    /**
     * At 30 percent the battery warning replaces the startup texts, so 30 already counts as too
     * low. With never_ask_again_to_register saved as true, no question appears.
     */
    @Test
    public void batteryAtThirtyPercentAndNeverRegisterAreHeeded() {
        save("never_ask_again_to_register", true);
        activity = StartExample.start(30);

        assertNull(alert(activity.getString(R.string.register_product)));
        assertEquals(activity.getString(R.string.command_st16s_battery_too_low), text(R.id.command_text));
        assertEquals(activity.getString(R.string.circle_st16s_battery_too_low), text(R.id.circle_subtext_view));
    }

    @Test
    public void otherDeviceShowsUnsupportedDialogWhoseOkEndsTheApp() {
        // Without StartExample's build settings the device counts as unsupported, and
        // addConnection is never called.
        activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unsupported Device", org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
        assertNull(handed("addConnectionCpp"));
        // The dialog's neutral button is what ends the app.
        assertTrue(endsApp(() -> {
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            idle();
        }));
    }

    @Test
    public void backRemovesTheConnectionAndEndsTheApp() {
        save("file_download_ssid", "HomeNet");
        activity = StartExample.start(80);

        // Back both disables the update extension and removes the connection, and asks the JVM to
        // exit.
        assertTrue(endsApp(activity::onBackPressed));
        assertNotNull(handed("disableUpdateExtensionCpp"));
        assertNotNull(handed("removeConnectionCpp"));
    }

    @Test
    public void leavingDuringAnInstallKeepsTheAppAndConnection() {
        activity = StartExample.start(80);
        // With startedAppInstallation set, leaving neither exits nor removes the connection;
        // clearing it makes the same hint do both.
        activity.startedAppInstallation = true;

        assertFalse(endsApp(() -> activity.onUserLeaveHint()));
        assertNull(handed("removeConnectionCpp"));

        activity.startedAppInstallation = false;
        assertTrue(endsApp(() -> activity.onUserLeaveHint()));
        assertNotNull(handed("removeConnectionCpp"));
    }
}
