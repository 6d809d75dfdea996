// Stand-in for the app's Go library (mobile.Mobile): keeps what start is given, fetches the inbox
// from the address in the system property mobile.inbox, and translates nothing.
package mobile;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public abstract class Mobile {
	/** What the engine was started with, as the library would hold it. */
	public static volatile Host host;
	public static volatile Info info;

	public static void touch() {}

	public static void start(Host host, Info info) {
		Mobile.host = host;
		Mobile.info = info;
	}

	/** The inbox as a JSON array of {id, title, text, image}; "[]" when no address is set. */
	public static String checkInbox(Host host, Info info) throws Exception {
		String address = System.getProperty("mobile.inbox");
		return address == null ? "[]" : new String(get(address), StandardCharsets.UTF_8);
	}

	public static byte[] inboxImage(String url) throws Exception {
		return get(url);
	}

	/** The library's translation of an app string; with no catalogue here, the text itself. */
	public static String t(String text) {
		return text;
	}

	private static byte[] get(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		} finally {
			connection.disconnect();
		}
	}
}
