/*
 * Tests whether an address accepts a TCP connection by connecting and then disconnecting one
 * reused TelnetClient with a five-second connect timeout.
 */
package com.calmeto.g3.utils.soa.monitor.net.checker;

import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.common.utils.NetUtils;

import org.apache.commons.net.telnet.TelnetClient;

public class TelnetChecker implements NetChecker {

	private static final Logger logger = LoggerFactory.getLogger(TelnetChecker.class);

	private TelnetClient client = null;

	public TelnetChecker() {
		client = new TelnetClient();
		client.setConnectTimeout(5000);
	}

	@Override
	public synchronized boolean check(String address) {
		boolean isAvailable = false;
		try {
			// address is "host" or "host:port"; port defaults to 8088
			int p = address.indexOf(":");
			String ip = address;
			int port = 8088;
			if (p > 0) {
				ip = address.substring(0, p);
				port = Integer.parseInt(address.substring(p + 1));
			}
			client.connect(ip, port);
			isAvailable = client.isConnected();
		} catch (Exception e) {
			logger.info("telnet check error. from " + NetUtils.getLocalHost() + " to " + address);
		} finally {
			try {
				// Disconnecting here frees the shared client for the next check.
				if (client.isConnected()) {
					client.disconnect();
				}
			} catch (Exception e) {
				logger.info("telnet disconnect error. from " + NetUtils.getLocalHost() + " to " + address);
			}
		}
		return isAvailable;
	}

}
