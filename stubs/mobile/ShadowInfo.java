// Stand-in for the app's Go library: the Go side of mobile.Info's native fields, as a Robolectric
// shadow (registered in robolectric.properties) that holds the values in Java.
package mobile;

import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Info.class)
public class ShadowInfo {
	private static final AtomicInteger refnums = new AtomicInteger();

	/**
	 * Until set, the String getters here return null, whereas the Go struct's string fields start
	 * as empty strings, which gomobile passes to Java as "" rather than null.
	 */
	private String osVersion, model, appVersion, languages, dataDir, cacheDir, packageName, systemId;
	private long sdk, appBuild;
	private boolean tv, debug;

	@Implementation
	protected static int __New() {
		return refnums.incrementAndGet();
	}

	@Implementation
	protected String getOsVersion() { return osVersion; }

	@Implementation
	protected void setOsVersion(String v) { osVersion = v; }

	@Implementation
	protected long getSdk() { return sdk; }

	@Implementation
	protected void setSdk(long v) { sdk = v; }

	@Implementation
	protected String getModel() { return model; }

	@Implementation
	protected void setModel(String v) { model = v; }

	@Implementation
	protected String getAppVersion() { return appVersion; }

	@Implementation
	protected void setAppVersion(String v) { appVersion = v; }

	@Implementation
	protected long getAppBuild() { return appBuild; }

	@Implementation
	protected void setAppBuild(long v) { appBuild = v; }

	@Implementation
	protected String getLanguages() { return languages; }

	@Implementation
	protected void setLanguages(String v) { languages = v; }

	@Implementation
	protected String getDataDir() { return dataDir; }

	@Implementation
	protected void setDataDir(String v) { dataDir = v; }

	@Implementation
	protected String getCacheDir() { return cacheDir; }

	@Implementation
	protected void setCacheDir(String v) { cacheDir = v; }

	@Implementation
	protected String getPackageName() { return packageName; }

	@Implementation
	protected void setPackageName(String v) { packageName = v; }

	@Implementation
	protected String getSystemId() { return systemId; }

	@Implementation
	protected void setSystemId(String v) { systemId = v; }

	@Implementation
	protected boolean getTv() { return tv; }

	@Implementation
	protected void setTv(boolean v) { tv = v; }

	@Implementation
	protected boolean getDebug() { return debug; }

	@Implementation
	protected void setDebug(boolean v) { debug = v; }
}
