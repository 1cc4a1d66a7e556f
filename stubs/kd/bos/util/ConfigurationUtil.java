/*
 * Stand-in for the platform's configuration service: reads settings from system properties.
 */
package kd.bos.util;

public final class ConfigurationUtil {

	private ConfigurationUtil() {
	}

	public static int getInteger(String key, int defaultValue) {
		return Integer.getInteger(key, defaultValue);
	}
}
