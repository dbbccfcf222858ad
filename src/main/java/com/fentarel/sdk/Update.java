/*
 * Starts update and version-check operations and defines the types their callbacks carry. Each
 * static method passes its arguments unchanged to a same-named Cpp method reached through Jni and
 * returns nothing. Any outcome therefore reaches the caller only through the listener it passed
 * in. UpdateComponent, UpdateInstruction and UpdateState each pair an enum with a static from_id
 * that turns a raw int into that enum. Callers use from_id to decode ints such as the state
 * argument of ProgressListener.
 */
package com.fentarel.sdk;

public class Update extends Jni {
    /**
     * Holds a component as both an enum id and a text form.
     */
    public static class UpdateComponent {
        public enum UpdateComponentID {
            None,
            Autopilot,
            Camera,
            Gimbal,
            Datapilot,
            UpdaterApp,
            Firmware,
            Apps,
            ST16S,
            M4,
        }

        public UpdateComponentID componentID;
        public String componentStr;


        /**
         * Maps 0 to 9 onto constants in declaration order, using an explicit switch rather than
         * ordinal(). Reordering or adding constants therefore needs a matching change here. Any
         * other value falls to None, the same result as 0, so an unknown id cannot be told apart
         * from an explicit None. For example, 8 gives ST16S and 42 gives None.
         */
        public static UpdateComponentID from_id(int id) {
            switch (id) {
                case 0:
                    return UpdateComponentID.None;
                case 1:
                    return UpdateComponentID.Autopilot;
                case 2:
                    return UpdateComponentID.Camera;
                case 3:
                    return UpdateComponentID.Gimbal;
                case 4:
                    return UpdateComponentID.Datapilot;
                case 5:
                    return UpdateComponentID.UpdaterApp;
                case 6:
                    return UpdateComponentID.Firmware;
                case 7:
                    return UpdateComponentID.Apps;
                case 8:
                    return UpdateComponentID.ST16S;
                case 9:
                    return UpdateComponentID.M4;
                default:
                    return UpdateComponentID.None;
            }
        }
    }

    /**
     * Holds an instruction as both an enum id and text. instructionStr is not derived from
     * instructionID here.
     */
    public static class UpdateInstruction {
        public enum UpdateInstructionID {
            UNKNOWN,
            INSTALLED_VERSION_UNKNOWN,
            LATEST_VERSION_UNKNOWN,
            UP_TO_DATE,
            MINOR_FIRMWARE_UPDATE_AVAILABLE,
            MAJOR_FIRMWARE_UPDATE_AVAILABLE,
            MANDATORY_FIRMWARE_UPDATE_AVAILABLE,
            UNKNOWN_ERROR,
            UPDATE_PROCESS_ONGOING,
            CHECK_INSTALLED_VERSION_TIMEOUT,
            CHECK_LATEST_VERSION_TIMEOUT,
        }

        public UpdateInstructionID instructionID;
        public String instructionStr;

        /**
         * Maps 0 to 10 in declaration order. The default is UNKNOWN_ERROR, not UNKNOWN, so 11 and
         * 7 both decode to UNKNOWN_ERROR, while 0 gives UNKNOWN.
         */
        public static UpdateInstructionID from_id(int id) {
            switch (id) {
                case 0:
                    return UpdateInstructionID.UNKNOWN;
                case 1:
                    return UpdateInstructionID.INSTALLED_VERSION_UNKNOWN;
                case 2:
                    return UpdateInstructionID.LATEST_VERSION_UNKNOWN;
                case 3:
                    return UpdateInstructionID.UP_TO_DATE;
                case 4:
                    return UpdateInstructionID.MINOR_FIRMWARE_UPDATE_AVAILABLE;
                case 5:
                    return UpdateInstructionID.MAJOR_FIRMWARE_UPDATE_AVAILABLE;
                case 6:
                    return UpdateInstructionID.MANDATORY_FIRMWARE_UPDATE_AVAILABLE;
                case 7:
                    return UpdateInstructionID.UNKNOWN_ERROR;
                case 8:
                    return UpdateInstructionID.UPDATE_PROCESS_ONGOING;
                case 9:
                    return UpdateInstructionID.CHECK_INSTALLED_VERSION_TIMEOUT;
                case 10:
                    return UpdateInstructionID.CHECK_LATEST_VERSION_TIMEOUT;
                default:
                    return UpdateInstructionID.UNKNOWN_ERROR;
            }
        }
    }

    /**
     * Has no instance fields, only the enum and its converter, because progress callbacks deliver
     * the state as an int.
     */
    public static class UpdateState {
        public enum updateState {
            Idle,
            ConnectingToVehicle,
            ConnectingToUpdateServer,
            VehicleNotFound,
            UpdateServerNotFound,
            Downloading,
            Uploading,
            Rebooting,
            Flashing,
            Verifying,
            Finished,
            Error,
            Cancelled,
            DownloadingTimeout,
            UploadingTimeout,
            BatteryTooLow,
            SDCardNotInserted
        }

        /**
         * Maps 0 to 16 in declaration order. Out-of-range ids fall to Error, the same result as
         * 11. For example, 5 gives Downloading, and both -1 and 17 give Error.
         */
        public static updateState from_id(int id) {
            switch (id) {
                case 0:
                    return updateState.Idle;
                case 1:
                    return updateState.ConnectingToVehicle;
                case 2:
                    return updateState.ConnectingToUpdateServer;
                case 3:
                    return updateState.VehicleNotFound;
                case 4:
                    return updateState.UpdateServerNotFound;
                case 5:
                    return updateState.Downloading;
                case 6:
                    return updateState.Uploading;
                case 7:
                    return updateState.Rebooting;
                case 8:
                    return updateState.Flashing;
                case 9:
                    return updateState.Verifying;
                case 10:
                    return updateState.Finished;
                case 11:
                    return updateState.Error;
                case 12:
                    return updateState.Cancelled;
                case 13:
                    return updateState.DownloadingTimeout;
                case 14:
                    return updateState.UploadingTimeout;
                case 15:
                    return updateState.BatteryTooLow;
                case 16:
                    return updateState.SDCardNotInserted;
                default:
                    return updateState.Error;
            }
        }
    }

    /**
     * Unlike the other nested types, it has no from_id, so ids are not converted here. This name
     * is also used by FentarelSt16.Result in the same package.
     */
    public static class Result {
        public enum ResultID {
            SUCCESS,
            IN_PROGRESS,
            DENIED,
            ERROR,
            TIMEOUT,
            WRONG_ARGUMENT,
            UNKNOWN,
        }

        public ResultID resultID;
        public String resultStr;
    }

    public interface VersionListener {
        void onVersionCallback(UpdateComponent component, UpdateInstruction instruction, String versionInstalled, String versionLatest);
    }

    /**
     * component and instruction arrive as objects holding an enum id plus text. The two version
     * strings are passed through as given, with no parsing here.
     */
    public interface VersionCheckListener {
        void onVersionCheckCallback(UpdateComponent component, UpdateInstruction instruction, String versionInstalled, String versionLatest);
    }

    /**
     * progress is the percentage of the current state; state is the UpdateState id, which
     * UpdateState.from_id converts.
     */
    public interface ProgressListener {
        void onProgressCallback(int progress, int state, UpdateComponent component);
    }

    /**
     * Takes only a progress listener, so this path reports no version-check result.
     */
    public static void doUpdate(ProgressListener progressListener) {
        doUpdateCpp(progressListener);
    }

    /**
     * forceUpdateData is passed straight through; its effect is decided by doAppUpdateCpp.
     */
    public static void doAppUpdate(ProgressListener progressListener, VersionCheckListener versionCheckListener, boolean forceUpdateData) {
        doAppUpdateCpp(progressListener, versionCheckListener, forceUpdateData);
    }

    /**
     * All four arguments are Strings passed by position. A swapped version and revision would
     * compile and reach the native side unnoticed.
     */
    public static void setDataPilotVersion(String versionTyphoonH, String revTyphoonH, String versionST16S, String revST16S) {
        setDataPilotVersionCpp(versionTyphoonH, revTyphoonH, versionST16S, revST16S);
    }

    /**
     * Only forwards the call. Whether the extension is on is tracked on the native side, not in
     * this class.
     */
    public static void enableUpdateExtension() {
        enableUpdateExtensionCpp();
    }

    public static void disableUpdateExtension() {
        disableUpdateExtensionCpp();
    }

    /**
     * Reports only through versionCheckListener. forceUpdateData has the same pass-through
     * handling as in doAppUpdate.
     */
    public static void checkVersions(VersionCheckListener versionCheckListener, boolean forceUpdateData) {
        checkVersionsCpp(versionCheckListener, forceUpdateData);
    }
}
