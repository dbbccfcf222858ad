/*
 * Stand-in for the SDK's binding to its native library. On the controller the *Cpp methods are
 * native and reach the vehicle, the update server and the controller's hardware, none of which is
 * here. This stand-in only keeps what each call was handed, by method name, so that a run can
 * play those parts by calling back through the listeners it finds, as the native library would.
 */
package com.fentarel.sdk;

import java.util.HashMap;
import java.util.Map;

public class Jni {

    /**
     * The arguments of the latest call of each *Cpp method, by method name (an empty array for a
     * call without arguments).
     */
    public static final Map<String, Object[]> handed = new HashMap<>();

    private static void keep(String method, Object... arguments) {
        // put replaces any earlier entry, so a second call of the same method loses the first
        // call's arguments, and because the map is static and never emptied here, entries outlive
        // a single test unless that test clears them.
        handed.put(method, arguments);
    }

    // Connection
    protected static void addConnectionCpp() { keep("addConnectionCpp"); }
    protected static void addListenerCpp(Connection.Listener callback) { keep("addListenerCpp", callback); }
    protected static void removeConnectionCpp() { keep("removeConnectionCpp"); }

    // FentarelSt16
    protected static void checkPairedAsyncCpp(FentarelSt16.ResultListener callback) { keep("checkPairedAsyncCpp", callback); }
    protected static void pairAsyncCpp(FentarelSt16.ResultListener callback) { keep("pairAsyncCpp", callback); }
    protected static void unpairAsyncCpp(FentarelSt16.ResultListener callback) { keep("unpairAsyncCpp", callback); }
    protected static void setButtonStateListenerCpp(FentarelSt16.ButtonStateListener callback) { keep("setButtonStateListenerCpp", callback); }
    protected static void setSwitchStateListenerCpp(FentarelSt16.SwitchStateListener callback) { keep("setSwitchStateListenerCpp", callback); }
    protected static void setGpsPositionListenerCpp(FentarelSt16.GpsPositionListener callback) { keep("setGpsPositionListenerCpp", callback); }
    protected static void getVersionAsyncCpp(FentarelSt16.VersionListener callback) { keep("getVersionAsyncCpp", callback); }
    protected static void initCpp() { keep("initCpp"); }
    protected static void deinitCpp() { keep("deinitCpp"); }

    // Telemetry
    protected static void setCppPositionListener(Telemetry.PositionListener callback) { keep("setCppPositionListener", callback); }
    protected static void setCppHealthListener(Telemetry.HealthListener callback) { keep("setCppHealthListener", callback); }
    protected static void setCppFlightModeListener(Telemetry.FlightModeListener callback) { keep("setCppFlightModeListener", callback); }
    protected static void setCppGPSInfoListener(Telemetry.GPSInfoListener callback) { keep("setCppGPSInfoListener", callback); }
    protected static void setCppHomePositionListener(Telemetry.HomePositionListener callback) { keep("setCppHomePositionListener", callback); }
    protected static void setCppBatteryListener(Telemetry.BatteryListener callback) { keep("setCppBatteryListener", callback); }
    protected static void setCppGroundSpeedNEDListener(Telemetry.GroundSpeedNEDListener callback) { keep("setCppGroundSpeedNEDListener", callback); }
    protected static void setCppAttitudeQuaternionListener(Telemetry.AttitudeQuaternionListener callback) { keep("setCppAttitudeQuaternionListener", callback); }
    protected static void setCppCameraAttitudeQuaternionListener(Telemetry.CameraAttitudeQuaternionListener callback) { keep("setCppCameraAttitudeQuaternionListener", callback); }
    protected static void setCppAttitudeEulerAngleListener(Telemetry.AttitudeEulerAngleListener callback) { keep("setCppAttitudeEulerAngleListener", callback); }
    protected static void setCppCameraAttitudeEulerAngleListener(Telemetry.CameraAttitudeEulerAngleListener callback) { keep("setCppCameraAttitudeEulerAngleListener", callback); }
    protected static void setCppInAirListener(Telemetry.InAirListener callback) { keep("setCppInAirListener", callback); }
    protected static void setCppArmedListener(Telemetry.ArmedListener callback) { keep("setCppArmedListener", callback); }
    protected static void setCppHealthAllOkListener(Telemetry.HealthAllOkListener callback) { keep("setCppHealthAllOkListener", callback); }
    protected static void setCppRCStatusListener(Telemetry.RCStatusListener callback) { keep("setCppRCStatusListener", callback); }

    // Update
    protected static void doUpdateCpp(Update.ProgressListener progressListener) { keep("doUpdateCpp", progressListener); }
    protected static void doAppUpdateCpp(Update.ProgressListener progressListener, Update.VersionCheckListener versionCheckListener, boolean forceUpdateData) { keep("doAppUpdateCpp", progressListener, versionCheckListener, forceUpdateData); }
    protected static void setDataPilotVersionCpp(String versionTyphoonH, String revTyphoonH, String versionST16S, String revST16S) { keep("setDataPilotVersionCpp", versionTyphoonH, revTyphoonH, versionST16S, revST16S); }
    protected static void enableUpdateExtensionCpp() { keep("enableUpdateExtensionCpp"); }
    protected static void disableUpdateExtensionCpp() { keep("disableUpdateExtensionCpp"); }
    protected static void checkVersionsCpp(Update.VersionCheckListener versionCheckListener, boolean forceUpdateData) { keep("checkVersionsCpp", versionCheckListener, forceUpdateData); }
}
