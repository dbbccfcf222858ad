package com.fentarel.sdk;

/**
 * Connection to the vehicle.
 */
public class Connection extends Jni {

    public interface Listener {
        /**
         * The vehicle was found on the current network.
         */
        void onDiscoverCallback();

        /**
         * No vehicle answered in time. Called again on every further timeout.
         */
        void onTimeoutCallback();
    }

    public static void addConnection() {
        addConnectionCpp();
    }

    public static void addListener(Listener callback) {
        addListenerCpp(callback);
    }

    public static void removeConnection() {
        removeConnectionCpp();
    }
}
