package com.fentarel.updater;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.fentarel.sdk.Jni;
import com.fentarel.sdk.Update;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

/**
 * Plays the app's host and the SDK's native side for the tests: the controller (through
 * StartExample), the vehicle and the update server, which answer through the listeners that the
 * app handed to Jni.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    UpdateActivity activity;

    @Before
    public void forgetHandedCalls() {
        Jni.handed.clear();
    }

    static Object[] handed(String method) {
        return Jni.handed.get(method);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void save(String key, Object value) {
        SharedPreferences.Editor editor = prefs().edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else editor.putString(key, (String) value);
        editor.commit();
    }

    static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    int background() {
        return ((ColorDrawable) activity.findViewById(R.id.main_relative_layout).getBackground()).getColor();
    }

    int color(int id) {
        return activity.getResources().getColor(id);
    }

    int backgroundRes(int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /** The showing dialog of the app's alert layout with this message, or null. */
    static Dialog alert(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView view = dialog.findViewById(R.id.message);
            if (dialog.isShowing() && view != null && view.getText().toString().equals(message)) return dialog;
        }
        return null;
    }

    DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static Update.UpdateComponent component(Update.UpdateComponent.UpdateComponentID id) {
        Update.UpdateComponent component = new Update.UpdateComponent();
        component.componentID = id;
        return component;
    }

    /** The vehicle or server reports progress through the listener the app handed on last. */
    static void progress(int percent, Update.UpdateState.updateState state, Update.UpdateComponent.UpdateComponentID id) {
        Object[] call = handed("doUpdateCpp") != null ? handed("doUpdateCpp") : handed("doAppUpdateCpp");
        ((Update.ProgressListener) call[0]).onProgressCallback(percent, state.ordinal(), component(id));
        idle();
    }

    /** The vehicle or server reports a version through the listener the app handed on last. */
    static void version(Update.UpdateComponent.UpdateComponentID id, Update.UpdateInstruction.UpdateInstructionID instructionID, String installed, String latest) {
        Object[] call = handed("checkVersionsCpp") != null ? handed("checkVersionsCpp") : handed("doAppUpdateCpp");
        Update.UpdateInstruction instruction = new Update.UpdateInstruction();
        instruction.instructionID = instructionID;
        ((Update.VersionCheckListener) call[call.length == 2 ? 0 : 1]).onVersionCheckCallback(component(id), instruction, installed, latest);
        idle();
    }

    /** Runs the action and tells whether it asked the JVM to exit, which is refused. */
    static boolean endsApp(Runnable action) {
        SecurityManager before = System.getSecurityManager();
        boolean[] exited = {false};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exited[0] = true;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
        } catch (RuntimeException e) {
            // the app's System.exit
        } finally {
            System.setSecurityManager(before);
        }
        return exited[0];
    }
}
