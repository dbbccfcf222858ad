/*
 * Stand-in for the ST16S controller firmware's upgrade service interface, which the device's
 * system image holds and hands out as getSystemService("fentarelUpgrade"). Only the call that the
 * app makes is declared; the host (the controller, or a test through Robolectric) supplies the
 * service itself.
 */
package android.app;

public interface IUpgradeManager {
    /**
     * Installs the image at path on the controller's part named by type (the app passes 1 for the
     * M4 transmitter, 4 for the ST16S system); packageName and className name the app to return to.
     */
    void upgrade(int type, String path, boolean reboot, String packageName, String className);
}
