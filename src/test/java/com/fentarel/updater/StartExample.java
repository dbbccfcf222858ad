package com.fentarel.updater;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts UpdateActivity under Robolectric as the remote controller does, and prints what its main
 * screen shows. The battery level in percent comes from -Dbattery (80 by default).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /** Plays the controller's part (its identity and battery), then starts the app. */
    static UpdateActivity start(int batteryLevel) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        ShadowBuild.setVersionRelease("4.4.4");
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra("level", batteryLevel);
        battery.putExtra("scale", 100);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);

        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void start() {
        UpdateActivity activity = start(Integer.getInteger("battery", 80));
        System.out.println("Command:    " + ((TextView) activity.findViewById(R.id.command_text)).getText());
        System.out.println("Circle:     " + ((TextView) activity.findViewById(R.id.circle_subtext_view)).getText());
        System.out.println("Connection: " + ((TextView) activity.findViewById(R.id.connection_state_text)).getText());
    }
}
