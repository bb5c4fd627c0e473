/*
 * Reports this machine's host name and address in a map.
 */
package cn.torlezo.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class TaskUtil {

	/**
	 * 本机的主机名与地址
	 */
	public static Map getLocalHost() {
		Map map = new HashMap();
		try {
			InetAddress address = InetAddress.getLocalHost();
			map.put("HOSTNAME", address.getHostName());
			map.put("HOSTADDRESS", address.getHostAddress());
		} catch (UnknownHostException e) {
			// If the host cannot be resolved, HOSTNAME holds the error message and HOSTADDRESS is
			// absent.
			map.put("HOSTNAME", e.getMessage());
		}
		return map;
	}
}
