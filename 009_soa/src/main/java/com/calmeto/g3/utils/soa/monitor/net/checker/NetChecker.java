/*
 * Declares a single probe: check takes an address string and answers true or false; TelnetChecker
 * implements it with a TCP connect.
 */
package com.calmeto.g3.utils.soa.monitor.net.checker;

public interface NetChecker {

	boolean check(String address);

}
