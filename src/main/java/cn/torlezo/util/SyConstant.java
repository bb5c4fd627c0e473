/*
 * Generates compact unique IDs and reads settings from system properties, falling back to
 * server.properties.
 */
package cn.torlezo.util;

import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;

/**
 * 系统常量
 */
public class SyConstant {
	private static Properties settings;

	/**
	 * 32位主键
	 */
	public static String getUUID() {
		// Removing the four hyphens from the 36-character UUID text leaves 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * 设置项:系统属性优先,其次为 server.properties
	 */
	public static synchronized String getSetting(String name) {
		if (settings == null) {
			// The file is read once, on first use, under the method's lock. A failed load leaves
			// settings set and empty, so later calls do not retry and see system properties only.
			settings = new Properties();
			try (InputStream in = SyConstant.class.getResourceAsStream("/server.properties")) {
				settings.load(in);
			} catch (Exception e) {
				throw new IllegalStateException("server.properties", e);
			}
		}
		// A system property of the same name wins over the file, and null is returned when neither
		// has it.
		return System.getProperty(name, settings.getProperty(name));
	}
}
