// Stand-in for the app's Go library (gomobile's go.Seq): there is no Go heap to keep alive and no
// native library to load here, so the reference calls do nothing.
package go;

public final class Seq {
	private Seq() {}

	/** A Java proxy for a Go value. */
	public interface Proxy {
		int incRefnum();
	}

	public static void incGoRef(int refnum, Proxy proxy) {}

	public static void trackGoRef(int refnum, Proxy proxy) {}
}
