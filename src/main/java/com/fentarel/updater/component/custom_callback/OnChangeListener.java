/*
 * Declares the string-based callbacks a listener implements to receive action, connection,
 * battery, health and camera results.
 */
package com.fentarel.updater.component.custom_callback;

import com.fentarel.sdk.Camera;

public interface OnChangeListener {
    void publishActionResult(String result);

    void publishConnectionStatus(String status);

    void publishBatteryChangeStatus(String status);

    void publishHealthChangeStatus(String status);

    /**
     * The only callback that passes a Camera.Mode alongside its result string.
     */
    void publishCameraModeResult(Camera.Mode mode, String result);

    void publishCameraResult(String result);

    void publishFentarelSt16Result(String result);
}
