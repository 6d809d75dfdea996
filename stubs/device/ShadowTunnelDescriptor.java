// Stand-in for the device's tunnel interface: on the JVM, ParcelFileDescriptor.detachFd() fails,
// so this shadow gives the descriptor's fd as the system would hand it over.
package device;

import android.os.ParcelFileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunnelDescriptor extends ShadowParcelFileDescriptor {
	@Implementation
	protected int detachFd() {
		return getFd();
	}
}
