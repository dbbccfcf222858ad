/*
 * Exposes vehicle telemetry as plain data holders, each with one listener interface and one static
 * setter. A setter does no work itself: it passes the listener unchanged to a matching setCpp
 * method reached through Jni. That method therefore decides when callbacks run, on which thread,
 * and whether a later call replaces an earlier listener. This class keeps no state of its own.
 * Data reaches callers only as holder objects with public mutable fields, handed to the listener
 * callbacks.
 */
package com.fentarel.sdk;

/**
 * Interface to telemetry info.
 */
public class Telemetry extends Jni {

    /**
     * Holds one position sample. The same class also carries the home point through
     * HomePositionListener.
     */
    public static class Position {
        public double latitudeDeg;
        public double longitudeDeg;
        public float absoluteAltitudeM;
        /**
         * Both altitudes travel together, so a listener can pick either one without a second
         * subscription.
         */
        public float relativeAltitudeM;

    }

    public interface PositionListener {
        void onPositionCallback(Position position);
    }

    /**
     * Passes the listener on with no null check or copy; any handling of null is decided by
     * setCppPositionListener.
     */
    public static void setPositionListener(PositionListener callback) {
        setCppPositionListener(callback);
    }

    /**
     * Holds seven separate boolean checks. HealthAllOkListener delivers a single combined flag
     * through its own setter, so subscribing to one of these does not subscribe to the other.
     */
    public static class Health {
        public boolean gyrometerCalibrationOk;
        public boolean accelerometerCalibrationOk;
        public boolean magnetometerCalibrationOk;
        public boolean levelCalibrationOk;
        public boolean localPositionOk;
        public boolean globalPositionOk;
        public boolean homePositionOk;
    }

    public interface HealthListener {
        void onHealthCallback(Health health);
    }

    public static void setHealthListener(HealthListener callback) {
        setCppHealthListener(callback);
    }


    /**
     * Pairs an enum id with a text form of the mode. Nothing in this class keeps flightModeStr
     * consistent with flightModeID, so the listener should switch on the enum.
     */
    public static class FlightMode {
        public enum FlightModeID {
            READY,
            TAKEOFF,
            HOLD,
            MISSION,
            RETURN_TO_LAUNCH,
            LAND,
            OFFBOARD,
            UNKNOWN
        }

        public FlightModeID flightModeID;
        public String flightModeStr;
    }

    public interface FlightModeListener {
        void onFlightModeCallback(FlightMode flightMode);
    }

    public static void setFlightModeListener(FlightModeListener callback) {
        setCppFlightModeListener(callback);
    }

    /**
     * fixType stays a raw int, and this class maps it to no named values.
     */
    public static class GPSInfo {
        public int numSatellites;
        public int fixType;
    }

    public interface GPSInfoListener {
        void onGPSInfoCallback(GPSInfo gpsInfo);
    }

    public static void setGPSInfoListener(GPSInfoListener callback) {
        setCppGPSInfoListener(callback);
    }

    /**
     * Reuses Position for the home point, so home and current position share the same four fields
     * and units.
     */
    public interface HomePositionListener {
        void onHomePositionCallback(Position homePosition);
    }

    public static void setHomePostionListener(HomePositionListener callback) {
        setCppHomePositionListener(callback);
    }

    /**
     * Both values are floats as delivered. This class applies no range check to remainingPercent.
     */
    public static class Battery {
        public float remainingPercent;
        public float voltageV;
    }

    public interface BatteryListener {
        void onBatteryCallback(Battery battery);
    }

    public static void setBatteryListener(BatteryListener callback) {
        setCppBatteryListener(callback);
    }

    /**
     * Velocity components in the north-east-down frame, so a positive velocityDownMS means the
     * vehicle is descending.
     */
    public static class GroundSpeedNED {
        public float velocityNorthMS;
        public float velocityEastMS;
        public float velocityDownMS;
    }

    public interface GroundSpeedNEDListener {
        void onGroundSpeedNEDCallback(GroundSpeedNED groundSpeedNED);
    }

    public static void setGroundSpeedNEDListener(GroundSpeedNEDListener callback) {
        setCppGroundSpeedNEDListener(callback);
    }

    /**
     * The same holder serves both vehicle attitude and camera attitude. Which one a value
     * describes depends only on which listener received it.
     */
    public static class AttitudeQuaternion {
        public float w;
        public float x;
        public float y;
        public float z;
    }

    public interface AttitudeQuaternionListener {
        void onAttitudeQuaternionCallback(AttitudeQuaternion quaternion);
    }

    public static void setAttitudeQuaternionListener(AttitudeQuaternionListener callback) {
        setCppAttitudeQuaternionListener(callback);
    }

    /**
     * Takes the same AttitudeQuaternion type as AttitudeQuaternionListener, so the two listeners
     * can share one handler.
     */
    public interface CameraAttitudeQuaternionListener {
        void onCameraAttitudeQuaternionCallback(AttitudeQuaternion quaternion);
    }

    public static void setCameraAttitudeQuaternionListener(CameraAttitudeQuaternionListener callback) {
        setCppCameraAttitudeQuaternionListener(callback);
    }

    public static class AttitudeEulerAngle {
        public float rollDeg;
        public float pitchDeg;
        public float yawDeg;
    }

    public interface AttitudeEulerAngleListener {
        void onAttitudeEulerAngleCallback(AttitudeEulerAngle attitudeEulerAngle);
    }

    public static void setAttitudeEulerAngleListener(AttitudeEulerAngleListener callback) {
        setCppAttitudeEulerAngleListener(callback);
    }

    /**
     * Reuses AttitudeEulerAngle for the camera, in the same roll, pitch and yaw degrees as the
     * vehicle angles.
     */
    public interface CameraAttitudeEulerAngleListener {
        void onCameraAttitudeEulerAngleCallback(AttitudeEulerAngle cameraAttitudeEulerAngle);
    }

    public static void setCameraAttitudeEulerAngleListener(CameraAttitudeEulerAngleListener callback) {
        setCppCameraAttitudeEulerAngleListener(callback);
    }

    public interface InAirListener {
        void onIsInAirCallback(boolean isInAir);
    }

    public static void setInAirListener(InAirListener callback) {
        setCppInAirListener(callback);
    }

    public interface ArmedListener {
        void onIsArmedCallback(boolean isArmed);
    }

    public static void setArmedListener(ArmedListener callback) {
        setCppArmedListener(callback);
    }


    /**
     * Gives one combined health flag, separate from the per-check Health object.
     */
    public interface HealthAllOkListener {
        void onIsHealthAllOKCallback(boolean IsHealthAllOK);
    }

    public static void setHealthAllOkListener(HealthAllOkListener callback) {
        setCppHealthAllOkListener(callback);
    }

    /**
     * signalStrengthPercent is a float, and this class applies no bound to it.
     */
    public static class RCStatus {
        public boolean available;
        public boolean availableOnce;
        public float signalStrengthPercent;
    }

    public interface RCStatusListener {
        void onRCStatusCallback(RCStatus rcStatus);
    }

    /**
     * Like the other setters, it forwards the listener unchanged to its native counterpart.
     */
    public static void setRCStatusListener(RCStatusListener callback) {
        setCppRCStatusListener(callback);
    }
}
