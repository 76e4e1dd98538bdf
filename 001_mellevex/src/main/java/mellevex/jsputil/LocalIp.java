package mellevex.jsputil;

import java.net.InetAddress;
import java.net.UnknownHostException;

import mellevex.util.Helper;

/**
 * Whether a client's IP address is local to a server. The server's $DICOM_VAR/devices/&lt;id&gt;_localIPs.cfg
 * lists, one a line, the addresses ("10.0.0.7") and networks ("10.1.0.0/16") local to it; lines
 * starting with '#' are comments.
 */
public class LocalIp {

	/**
	 * @param localIPs the content of the server's _localIPs.cfg, or null when it has none
	 */
	public static boolean isLocalCore(String ip, String localIPs) {
		if (ip == null || localIPs == null) {
			return false;
		}
		for (String line : localIPs.split("\n")) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			try {
				byte[] client = InetAddress.getByName(ip).getAddress();
				String[] net = line.split("/");
				byte[] local = InetAddress.getByName(net[0]).getAddress();
				int bits = net.length > 1 ? Integer.parseInt(net[1]) : local.length * 8;
				boolean same = local.length == client.length;
				for (int i = 0; same && i * 8 < bits; i++) {
					int mask = 0xff << Math.max(0, 8 - (bits - i * 8)) & 0xff;
					same = (local[i] & mask) == (client[i] & mask);
				}
				if (same) {
					return true;
				}
			} catch (UnknownHostException | NumberFormatException e) {
				Helper.DEBUG("LocalIp", "Cannot read " + line + ": " + e.getMessage());
			}
		}
		return false;
	}
}
