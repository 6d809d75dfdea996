package mobile;

/**
 * Callbacks from the Go backend into the native host layer.
 */
public interface Host {

    /** Returns the installed apps as JSON. */
    String appsJSON();

    /** Opens the tunnel described by {@code spec}. */
    long openTunnel(String spec) throws Exception;

    /**
     * Closes the tunnel. Unlike openTunnel it takes no handle and declares no checked exception,
     * so callers have no failure to catch here.
     */
    void closeTunnel();

    /** Delivers an event named {@code name} with the given payload. */
    void emit(String name, String payload);

    /** Reports a connection status change. */
    void statusChanged(String status, String title, String text);

    /** Toggles native inbox monitoring. */
    void watchInbox(boolean enabled, boolean ask);

    /** Posts a system notification with the given title and body. */
    void showNotice(String title, String text);

    /** Opens a URL. */
    void openURL(String url);

    /** Scans a QR code and returns its text. */
    String scanQR() throws Exception;

    /** Puts text on the clipboard. */
    void copy(String text);

    /** Returns the clipboard text. */
    String paste();

    /** Lets the user pick a file and returns its bytes. */
    byte[] pickFile() throws Exception;

    /** Saves {@code data} under {@code name} and returns that name. */
    String saveFile(String name, byte[] data) throws Exception;

    /** Opens the system VPN settings. */
    void openSystemVPNSettings();
}
