/*
 * Checks the SDK's Java layer with no native code behind it. Three from_id lookups in Update must
 * follow their enums' declaration order and fall back to a fixed constant outside that range. Each
 * wrapper in Update, the controller class, Telemetry and Connection must leave its arguments in
 * Jni.handed under the exact key asserted here. The tests read that static map after making calls,
 * so they rely on it being emptied before each test and on each wrapper recording under its own
 * key.
 */
package com.fentarel.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;

/** The SDK's id mappings, and what each call hands to the native side. */
public class SdkTest {

    /**
     * Jni.handed is static and outlives a single test, so clearing it keeps one test's recorded
     * calls from satisfying another test's lookups. Without this, a wrapper that stopped
     * forwarding could still pass on stale entries.
     */
    @Before
    public void forgetHandedCalls() {
        Jni.handed.clear();
    }

    /**
     * from_id is expected to be index-based: id 0 gives values()[0], id 1 gives values()[1], and
     * so on. Reordering or inserting an enum constant therefore changes which native id means
     * what.
     */
    @Test
    public void fromIdMapsNativeIdsInOrderAndFallsBack() {
        Update.UpdateComponent.UpdateComponentID[] components = Update.UpdateComponent.UpdateComponentID.values();
        for (int id = 0; id < components.length; id++) assertEquals(components[id], Update.UpdateComponent.from_id(id));
        // With n constants, from_id(n) (one past the end) and from_id(-1) must both land on None
        // rather than throw.
        assertEquals(Update.UpdateComponent.UpdateComponentID.None, Update.UpdateComponent.from_id(components.length));
        assertEquals(Update.UpdateComponent.UpdateComponentID.None, Update.UpdateComponent.from_id(-1));

        Update.UpdateInstruction.UpdateInstructionID[] instructions = Update.UpdateInstruction.UpdateInstructionID.values();
        for (int id = 0; id < instructions.length; id++) assertEquals(instructions[id], Update.UpdateInstruction.from_id(id));
        // The instruction lookup falls back to UNKNOWN_ERROR instead, again at both ends of the
        // range.
        assertEquals(Update.UpdateInstruction.UpdateInstructionID.UNKNOWN_ERROR, Update.UpdateInstruction.from_id(instructions.length));
        assertEquals(Update.UpdateInstruction.UpdateInstructionID.UNKNOWN_ERROR, Update.UpdateInstruction.from_id(-1));

        Update.UpdateState.updateState[] states = Update.UpdateState.updateState.values();
        for (int id = 0; id < states.length; id++) assertEquals(states[id], Update.UpdateState.from_id(id));
        // Out-of-range state ids map to Error.
        assertEquals(Update.UpdateState.updateState.Error, Update.UpdateState.from_id(states.length));
        assertEquals(Update.UpdateState.updateState.Error, Update.UpdateState.from_id(-1));
    }

    /**
     * Each Update call must pass its arguments on unchanged and in declared order.
     * assertArrayEquals compares element by element, so the lambdas must be the very same
     * instances and the booleans must keep their values.
     */
    @Test
    public void updateHandsItsArgumentsOnInOrder() {
        Update.ProgressListener progress = (percent, state, component) -> { };
        Update.VersionCheckListener versions = (component, instruction, installed, latest) -> { };

        // The six calls record under six distinct keys, so their order here does not affect the
        // assertions.
        Update.doUpdate(progress);
        Update.doAppUpdate(progress, versions, true);
        Update.checkVersions(versions, false);
        Update.setDataPilotVersion("1.5.10", "1.6.12", "ST16S_CONTROLLER_1.2", "v1.2.3");
        Update.enableUpdateExtension();
        Update.disableUpdateExtension();

        assertArrayEquals(new Object[]{progress}, Jni.handed.get("doUpdateCpp"));
        assertArrayEquals(new Object[]{progress, versions, true}, Jni.handed.get("doAppUpdateCpp"));
        assertArrayEquals(new Object[]{versions, false}, Jni.handed.get("checkVersionsCpp"));
        assertArrayEquals(new Object[]{"1.5.10", "1.6.12", "ST16S_CONTROLLER_1.2", "v1.2.3"}, Jni.handed.get("setDataPilotVersionCpp"));
        // Calls without parameters must still record an empty array. A missing entry would make
        // get return null, and .length would then throw NullPointerException.
        assertEquals(0, Jni.handed.get("enableUpdateExtensionCpp").length);
        assertEquals(0, Jni.handed.get("disableUpdateExtensionCpp").length);
    }

    /**
     * Compares by identity, not equality, so a wrapper that wrapped or copied the listener would
     * fail. The method name doubles as the failure message, and only the first recorded argument
     * is checked.
     */
    void handsOn(String method, Object listener) {
        assertSame(method, listener, Jni.handed.get(method)[0]);
    }

    /**
     * Every listener is a distinct no-op instance, so an identity match proves each wrapper
     * forwarded its own argument and not one from a neighbouring call.
     */
    @Test
    public void st16TelemetryAndConnectionHandOnTheirListeners() {
        // Three separate ResultListener instances keep the three pairing calls apart; one shared
        // instance would let a swapped forward pass.
        FentarelSt16.ResultListener checked = result -> { }, paired = result -> { }, unpaired = result -> { };
        FentarelSt16.ButtonStateListener buttons = (id, state) -> { };
        FentarelSt16.SwitchStateListener switches = (id, state) -> { };
        FentarelSt16.GpsPositionListener gps = position -> { };
        FentarelSt16.VersionListener version = (major, minor, patch) -> { };
        FentarelSt16.checkPairedAsync(checked);
        FentarelSt16.pairAsync(paired);
        FentarelSt16.unpairAsync(unpaired);
        FentarelSt16.setButtonStateListener(buttons);
        FentarelSt16.setSwitchStateListener(switches);
        FentarelSt16.setGpsPositionListener(gps);
        FentarelSt16.getVersionAsync(version);
        FentarelSt16.init();
        FentarelSt16.deinit();
        handsOn("checkPairedAsyncCpp", checked);
        handsOn("pairAsyncCpp", paired);
        handsOn("unpairAsyncCpp", unpaired);
        handsOn("setButtonStateListenerCpp", buttons);
        handsOn("setSwitchStateListenerCpp", switches);
        handsOn("setGpsPositionListenerCpp", gps);
        handsOn("getVersionAsyncCpp", version);
        assertEquals(0, Jni.handed.get("initCpp").length);
        assertEquals(0, Jni.handed.get("deinitCpp").length);

        Telemetry.PositionListener position = p -> { };
        Telemetry.HealthListener health = h -> { };
        Telemetry.FlightModeListener flightMode = f -> { };
        Telemetry.GPSInfoListener gpsInfo = g -> { };
        Telemetry.HomePositionListener home = p -> { };
        Telemetry.BatteryListener battery = b -> { };
        Telemetry.GroundSpeedNEDListener speed = s -> { };
        Telemetry.AttitudeQuaternionListener quaternion = q -> { };
        Telemetry.CameraAttitudeQuaternionListener cameraQuaternion = q -> { };
        Telemetry.AttitudeEulerAngleListener euler = e -> { };
        Telemetry.CameraAttitudeEulerAngleListener cameraEuler = e -> { };
        Telemetry.InAirListener inAir = b -> { };
        Telemetry.ArmedListener armed = b -> { };
        Telemetry.HealthAllOkListener allOk = b -> { };
        Telemetry.RCStatusListener rc = s -> { };
        Telemetry.setPositionListener(position);
        Telemetry.setHealthListener(health);
        Telemetry.setFlightModeListener(flightMode);
        Telemetry.setGPSInfoListener(gpsInfo);
        Telemetry.setHomePostionListener(home);
        Telemetry.setBatteryListener(battery);
        Telemetry.setGroundSpeedNEDListener(speed);
        Telemetry.setAttitudeQuaternionListener(quaternion);
        Telemetry.setCameraAttitudeQuaternionListener(cameraQuaternion);
        Telemetry.setAttitudeEulerAngleListener(euler);
        Telemetry.setCameraAttitudeEulerAngleListener(cameraEuler);
        Telemetry.setInAirListener(inAir);
        Telemetry.setArmedListener(armed);
        Telemetry.setHealthAllOkListener(allOk);
        Telemetry.setRCStatusListener(rc);
        // Telemetry's keys put Cpp after set, unlike the Update and controller keys, which end in
        // Cpp, so each name must be matched exactly.
        handsOn("setCppPositionListener", position);
        handsOn("setCppHealthListener", health);
        handsOn("setCppFlightModeListener", flightMode);
        handsOn("setCppGPSInfoListener", gpsInfo);
        handsOn("setCppHomePositionListener", home);
        handsOn("setCppBatteryListener", battery);
        handsOn("setCppGroundSpeedNEDListener", speed);
        handsOn("setCppAttitudeQuaternionListener", quaternion);
        handsOn("setCppCameraAttitudeQuaternionListener", cameraQuaternion);
        handsOn("setCppAttitudeEulerAngleListener", euler);
        handsOn("setCppCameraAttitudeEulerAngleListener", cameraEuler);
        handsOn("setCppInAirListener", inAir);
        handsOn("setCppArmedListener", armed);
        handsOn("setCppHealthAllOkListener", allOk);
        handsOn("setCppRCStatusListener", rc);

        // Connection.Listener declares two methods, so it needs an anonymous class instead of a
        // lambda.
        Connection.Listener connection = new Connection.Listener() {
            public void onDiscoverCallback() { }
            public void onTimeoutCallback() { }
        };
        // addConnection and removeConnection take nothing, so only the presence of their empty
        // argument arrays is checked. addListener's argument is checked by identity.
        Connection.addConnection();
        Connection.addListener(connection);
        Connection.removeConnection();
        handsOn("addListenerCpp", connection);
        assertEquals(0, Jni.handed.get("addConnectionCpp").length);
        assertEquals(0, Jni.handed.get("removeConnectionCpp").length);
    }
}
