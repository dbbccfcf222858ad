package com.fentarel.sdk;

/**
 * Interface with Fentarel ST16 device.
 */
public class FentarelSt16 extends Jni {
    /**
     * Shares its simple name with Update.Result in the same package, so qualify it as
     * FentarelSt16.Result when both are in scope.
     */
    public static class Result {
        public enum ResultID {
            SUCCESS,
            BUSY,
            ALREADY_PAIRED,
            NOT_PAIRED,
            UNSUPPORTED_PLATFORM,
            UNKNOWN,
        }

        public ResultID resultID;
        public String resultStr;
    }

    public interface ResultListener {
        void onResultCallback(Result result);
    }

    /**
     * Check device is paired. Result available in callback.
     *
     * @param callback called with result of operation.
     */
    public static void checkPairedAsync(ResultListener callback) {
        // Returns without a result. The outcome arrives later through the callback, as it does for
        // pairAsync and unpairAsync.
        checkPairedAsyncCpp(callback);
    }

    /**
     * Pair device. Result available in callback.
     *
     * @param callback called with result of operation.
     */
    public static void pairAsync(ResultListener callback) {
        pairAsyncCpp(callback);
    }

    /**
     * Unpair device. Result available in callback.
     *
     * @param callback called with result of operation.
     */
    public static void unpairAsync(ResultListener callback) {
        unpairAsyncCpp(callback);
    }

    public enum ButtonId {
        POWER,
        AUX,
        CAMERA_SHUTTER,
        VIDEO_SHUTTER,
    }

    /**
     * Only two states. SwitchState, by contrast, has a middle CENTER position.
     */
    public enum ButtonState {
        NORMAL,
        PRESSED
    }

    public interface ButtonStateListener {
        /**
         * Button state changed.
         *
         * @param buttonID    ID of the button that changed.
         * @param buttonState new state of button.
         */
        void onChangeCallback(ButtonId buttonID, ButtonState buttonState);
    }

    /**
     * Set callback for button state changes.
     *
     * @param callback to be called when state changes.
     */
    public static void setButtonStateListener(ButtonStateListener callback) {
        setButtonStateListenerCpp(callback);
    }

    public enum SwitchId {
        FLIGHT_MODE,
        OBSTACLE_AVOIDANCE
    }

    /**
     * Three positions in declaration order: OFF, CENTER, ON.
     */
    public enum SwitchState {
        OFF,
        CENTER,
        ON
    }

    public interface SwitchStateListener {
        /**
         * Switch state changed.
         *
         * @param switchId    ID of the switch that changed.
         * @param switchState new state of switch.
         */
        void onChangeCallback(SwitchId switchId, SwitchState switchState);
    }

    /**
     * Set callback for switch state changes.
     *
     * @param callback to be called when state changes.
     */
    public static void setSwitchStateListener(SwitchStateListener callback) {
        setSwitchStateListenerCpp(callback);
    }

    /**
     * Holds the remote's own GPS fix, a different type from Telemetry.Position. It adds speed,
     * heading, pdop and satellite count, and has no relative altitude.
     */
    public static class GpsPosition {
        public double latitudeDeg;
        public double longitudeDeg;
        public float absoluteAltitudeM;
        public float speedMs;
        public float headingDeg;
        public float pdop;
        public int numSatellites;
    }

    public interface GpsPositionListener {
        /**
         * GPS position changed.
         *
         * @param gpsPosition received latest position information.
         */
        void onCallback(GpsPosition gpsPosition);
    }

    /**
     * Set callback to receive updates of the position of the remote via GPS.
     *
     * @param callback called when new position information is available.
     */
    public static void setGpsPositionListener(GpsPositionListener callback) {
        setGpsPositionListenerCpp(callback);
    }


    public interface VersionListener {
        /**
         * Callback which returns the version numbers of the ST16.
         *
         * @param major major version number.
         * @param minor minor version number.
         * @param patch patch version number.
         */
        void onCallback(int major, int minor, int patch);
    }

    /**
     * Request version from the ST16.
     *
     * @param callback returns the version numbers.
     *
     */
    public static void getVersionAsync(VersionListener callback){ getVersionAsyncCpp(callback);}
    /**
     * Initialize the ST16.
     *
     */
    public static void init() { initCpp(); }
    /**
     * Counterpart of init(). Both forward to native code with no arguments.
     */
    public static void deinit() { deinitCpp(); }
}
