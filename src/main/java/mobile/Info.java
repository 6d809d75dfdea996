/*
 * Wraps an object that lives on the Go side as a Java value type, keeping only an integer
 * reference number and reading or writing every field through native accessors. Construction
 * either asks Go for a new object through __New or adopts a number handed over by Go. Either way,
 * the number is registered with Seq so the Go object stays reachable while this wrapper exists.
 * The equals, hashCode and toString methods all build their results from the same twelve accessor
 * reads.
 */
package mobile;

import go.Seq;

import java.util.Arrays;

/**
 * The wrapper holds no field data of its own, so two instances with different reference numbers
 * can still be equal when their Go-side fields match.
 */
public final class Info implements Seq.Proxy {
	static {
		Mobile.touch();
	}

	@Override
	public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}

	/**
	 * Adopts an existing Go object whose number r is already known, instead of creating a new one.
	 */
	Info(int r) {
		refnum = r;
		Seq.trackGoRef(r, this);
	}

	private final int refnum;

	/**
	 * Creates a new Go object through __New and tracks the number it returns.
	 */
	public Info() {
		this.refnum = __New();
		Seq.trackGoRef(refnum, this);
	}

	/**
	 * Each accessor crosses into native code, so two reads can differ if the Go value changes
	 * between them.
	 */
	public final native String getOsVersion();

	public final native void setOsVersion(String v);

	public final native long getSdk();

	public final native void setSdk(long v);

	public final native String getModel();

	public final native void setModel(String v);

	public final native String getAppVersion();

	public final native void setAppVersion(String v);

	public final native long getAppBuild();

	public final native void setAppBuild(long v);

	public final native String getLanguages();

	public final native void setLanguages(String v);

	public final native String getDataDir();

	public final native void setDataDir(String v);

	public final native String getCacheDir();

	public final native void setCacheDir(String v);

	public final native String getPackageName();

	public final native void setPackageName(String v);

	public final native String getSystemId();

	public final native void setSystemId(String v);

	public final native boolean getTv();

	public final native void setTv(boolean v);

	public final native boolean getDebug();

	public final native void setDebug(boolean v);

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof Info)) {
			return false;
		}
		Info that = (Info) o;
		String thisOsVersion = getOsVersion();
		String thatOsVersion = that.getOsVersion();
		if (thisOsVersion == null) {
			if (thatOsVersion != null) {
				return false;
			}
		} else if (!thisOsVersion.equals(thatOsVersion)) {
			return false;
		}
		// Sdk and AppBuild are primitive longs, so they are compared by value with != rather than
		// with equals.
		if (getSdk() != that.getSdk()) {
			return false;
		}
		String thisModel = getModel();
		String thatModel = that.getModel();
		if (thisModel == null) {
			if (thatModel != null) {
				return false;
			}
		} else if (!thisModel.equals(thatModel)) {
			return false;
		}
		String thisAppVersion = getAppVersion();
		String thatAppVersion = that.getAppVersion();
		if (thisAppVersion == null) {
			if (thatAppVersion != null) {
				return false;
			}
		} else if (!thisAppVersion.equals(thatAppVersion)) {
			return false;
		}
		if (getAppBuild() != that.getAppBuild()) {
			return false;
		}
		String thisLanguages = getLanguages();
		String thatLanguages = that.getLanguages();
		if (thisLanguages == null) {
			if (thatLanguages != null) {
				return false;
			}
		} else if (!thisLanguages.equals(thatLanguages)) {
			return false;
		}
		String thisDataDir = getDataDir();
		String thatDataDir = that.getDataDir();
		if (thisDataDir == null) {
			if (thatDataDir != null) {
				return false;
			}
		} else if (!thisDataDir.equals(thatDataDir)) {
			return false;
		}
		String thisCacheDir = getCacheDir();
		String thatCacheDir = that.getCacheDir();
		if (thisCacheDir == null) {
			if (thatCacheDir != null) {
				return false;
			}
		} else if (!thisCacheDir.equals(thatCacheDir)) {
			return false;
		}
		String thisPackageName = getPackageName();
		String thatPackageName = that.getPackageName();
		if (thisPackageName == null) {
			if (thatPackageName != null) {
				return false;
			}
		} else if (!thisPackageName.equals(thatPackageName)) {
			return false;
		}
		String thisSystemId = getSystemId();
		String thatSystemId = that.getSystemId();
		if (thisSystemId == null) {
			if (thatSystemId != null) {
				return false;
			}
		} else if (!thisSystemId.equals(thatSystemId)) {
			return false;
		}
		if (getTv() != that.getTv()) {
			return false;
		}
		if (getDebug() != that.getDebug()) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Hashes the same twelve fields that equals compares, in the same order, so equal
		// instances always produce equal hashes.
		return Arrays.hashCode(new Object[] { getOsVersion(), getSdk(), getModel(), getAppVersion(),
				getAppBuild(), getLanguages(), getDataDir(), getCacheDir(), getPackageName(), getSystemId(), getTv(),
				getDebug() });
	}

	@Override
	public String toString() {
		// Produces text such as "Info{OsVersion:14,Sdk:34,...,Debug:false,}"; every field, the
		// last one included, is followed by a comma.
		StringBuilder b = new StringBuilder();
		b.append("Info").append("{");
		b.append("OsVersion:").append(getOsVersion()).append(",");
		b.append("Sdk:").append(getSdk()).append(",");
		b.append("Model:").append(getModel()).append(",");
		b.append("AppVersion:").append(getAppVersion()).append(",");
		b.append("AppBuild:").append(getAppBuild()).append(",");
		b.append("Languages:").append(getLanguages()).append(",");
		b.append("DataDir:").append(getDataDir()).append(",");
		b.append("CacheDir:").append(getCacheDir()).append(",");
		b.append("PackageName:").append(getPackageName()).append(",");
		b.append("SystemId:").append(getSystemId()).append(",");
		b.append("Tv:").append(getTv()).append(",");
		b.append("Debug:").append(getDebug()).append(",");
		return b.append("}").toString();
	}

	private static native int __New();
}
