/*
 * Finds a site-local IPv4 address of this host by walking every network interface and its
 * addresses. It caches the result in LOCAL_IP once, when the class is initialised.
 */
package com.calmeto.g3.utils.config.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class IpUtils {
	public static String LOCAL_IP = null;
	static {
		LOCAL_IP = getLocalSiteIp();
	}
	public static String getLocalSiteIp() {
		String ip = null;
		try {
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface
					.getNetworkInterfaces();
			while (networkInterfaces.hasMoreElements()) {
				NetworkInterface networkInterface = networkInterfaces
						.nextElement();
				Enumeration<InetAddress> inetAddresses = networkInterface
						.getInetAddresses();
				while (inetAddresses.hasMoreElements()) {
					InetAddress inetAddress = inetAddresses.nextElement();
					if (inetAddress != null) {
						if (inetAddress instanceof Inet4Address) { 
							if (inetAddress.isSiteLocalAddress()) {
								// The break leaves only the inner loop, so a later interface's
								// address overwrites this one. The method ends up returning the
								// one from the last matching interface.
								ip = inetAddress.getHostAddress();
								// only the first site-local IPv4 address of each interface
								break;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// On any failure it prints the trace and still returns whatever was found so far.
			e.printStackTrace();
		}
		// Null when no interface has a site-local IPv4 address.
		return ip;
	}
}
