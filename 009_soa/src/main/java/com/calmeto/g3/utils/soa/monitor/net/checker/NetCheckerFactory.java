/*
 * Hands out NetChecker instances by name from a static map, which is filled the first time a
 * non-blank name is looked up.
 */
package com.calmeto.g3.utils.soa.monitor.net.checker;

import com.calmeto.g3.utils.common.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class NetCheckerFactory {

	private static final Map<String, NetChecker> checkers = new HashMap<>();

	public static NetChecker getChecker(String name) {
		// A null or blank name returns null without touching the map.
		if (StringUtils.isBlank(name)) {
			return null;
		}
		if (checkers.isEmpty()) {
			checkers.put("telnet", new TelnetChecker());
		}
		// Only "telnet" is registered, so any other name yields null, and every caller shares the
		// one TelnetChecker.
		return checkers.get(name);
	}

}
