/*
 * Joins the hardware addresses of all network interfaces into one string, skipping interfaces that
 * have none. Two interfaces give a result shaped like 00:11:22:33:44:55,66:77:88:99:aa:bb, and a
 * machine with none gives an empty string.
 */
package com.dalralin.util.safe;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * The hardware addresses of this machine, which identify it to the activation server.
 */
public class MacAddressResolver {
	/** Every network interface's hardware address as hex pairs joined by ':', the addresses joined by ','. */
	public static String getAllMacAddresses() throws IOException {
		StringBuilder buf = new StringBuilder();
		// getNetworkInterfaces can return null when no interfaces are found, which the null test
		// turns into an empty result.
		for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e != null && e.hasMoreElements();) {
			byte[] mac = e.nextElement().getHardwareAddress();
			if (mac == null || mac.length == 0) {
				continue;
			}
			if (buf.length() > 0) {
				buf.append(',');
			}
			for (int i = 0; i < mac.length; i++) {
				// The & 0xff turns the signed byte into the range 0 to 255, so the byte -1 prints
				// as ff.
				buf.append(i == 0 ? "" : ":").append(String.format("%02x", mac[i] & 0xff));
			}
		}
		return buf.toString();
	}
}
