package com.calmeto.g3.utils.web;

/**
 * A component listed in META-INF/components.properties; records whether InitializeUtils started or
 * stopped it.
 */
public class ProbeComponent {
	public static volatile String state = "new";

	public static void init() {
		state = "started";
	}

	public static void destroy() {
		state = "stopped";
	}
}
