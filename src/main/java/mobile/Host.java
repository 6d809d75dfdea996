package mobile;

/**
 * Callbacks from the Go backend into the native host layer.
 */
public interface Host {

    /** Returns the installed apps as JSON. */
    String appsJSON();

    /** Opens the tunnel described by {@code cfg}. */
    long openTunnel(String cfg) throws Exception;

    /**
     * Closes the tunnel. Unlike openTunnel it takes no handle and declares no checked exception,
     * so callers have no failure to catch here.
     */
    void closeTunnel();

    /** Delivers an event on {@code topic} with the given payload. */
    void emit(String topic, String data);

    /** Reports a connection status change. */
    void statusChanged(String state, String peer, String error);

    /** Toggles native inbox monitoring. */
    void watchInbox(boolean active, boolean groups);

    /** Posts a system notification with the given title and body. */
    void showNotice(String title, String body);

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

    /** Saves {@code data} under {@code name} and returns a path. */
    String saveFile(String name, byte[] data) throws Exception;

    /** Opens the system VPN settings. */
    void openSystemVPNSettings();
}
