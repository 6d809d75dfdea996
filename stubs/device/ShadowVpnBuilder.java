// Stand-in for the device's tunnel interface, which Robolectric does not give (establish() is null
// there): a shadow of VpnService.Builder whose interface is a descriptor over a temporary file.
package device;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
	@Implementation
	protected ParcelFileDescriptor establish() throws IOException {
		File tun = File.createTempFile("tun", null);
		tun.deleteOnExit();
		return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
	}
}
