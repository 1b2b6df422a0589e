/* Stand-in for the maker's library com.telnorio.t3series, which cannot be had: written from this project's callers. */
package com.telnorio.t3series.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkUtil {
	private NetworkUtil() {
	}

	/**
	 * The address of "localhost".
	 */
	public static String getLocalhostAddress() {
		try {
			return InetAddress.getByName("localhost").getHostAddress();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}
}
