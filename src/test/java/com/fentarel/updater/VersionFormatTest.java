/*
 * Checks UpdateActivity's display form of a raw version for each component, and the camera type it
 * reads from an installed camera version.
 */
package com.fentarel.updater;

import static com.fentarel.sdk.Update.UpdateComponent.UpdateComponentID.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules behind the version rows: the display form per component and the camera's type. */
public class VersionFormatTest extends Host {

    @Test
    public void versionsAreFormattedPerComponent() {
        // buildActivity(...).get() gives the instance without running onCreate, so both helpers
        // are exercised without any views or lifecycle.
        activity = Robolectric.buildActivity(UpdateActivity.class).get();
        assertEquals("1.0.1", activity.format_version_string("v1.0.1_E10TV", component(Camera)));
        assertEquals("1.0.1 rc", activity.format_version_string("v1.0.1_E10T_rc", component(Camera)));
        assertEquals("3.0.1", activity.format_version_string("v3.0.1", component(Gimbal)));
        // For the autopilot only the part after the hyphen is shown, so "v1.2.3-4.5.6" reads
        // "4.5.6".
        assertEquals("4.5.6", activity.format_version_string("v1.2.3-4.5.6", component(Autopilot)));
        assertEquals("1.5.10.1234", activity.format_version_string("1.5.10.1234.abc", component(Datapilot)));
        assertEquals("1.5.10", activity.format_version_string("1.5.10", component(Datapilot)));
        assertEquals("1.6.12", activity.format_version_string("1.6.12", component(UpdaterApp)));
        assertEquals("1.2.3", activity.format_version_string("ST16S_CONTROLLER_1.2.3_build", component(ST16S)));
        assertEquals("1.2.3", activity.format_version_string("v1.2.3", component(M4)));
        // Components without a version form map to distinct error strings, "error 12" for None and
        // "error 13" for Apps.
        assertEquals("error 12", activity.format_version_string("v1", component(None)));
        assertEquals("error 13", activity.format_version_string("v1", component(Apps)));
    }

    @Test
    public void cameraTypeComesFromTheInstalledVersion() {
        activity = Robolectric.buildActivity(UpdateActivity.class).get();
        String[][] cases = {
                {"v0.0.00_E90", ""}, {"v1.0_E50", "E50"}, {"v1.0_E90", "E90"}, {"v1.0_E10Tv", "E10TV"},
                {"v1.0_E10TV", "E10TV"}, {"v1.0_ET", "ET"}, {"v1.0_E10T", "E10T"}, {"v1.0_E30Z", "E30Z"}, {"v1.0", ""},
        };
        // The input doubles as the assertion message, so a failure names its case; the
        // "v1.0_E10Tv" row shows the type comes back upper-cased.
        for (String[] c : cases) assertEquals(c[0], c[1], activity.get_camera_type(c[0]));
    }
}
