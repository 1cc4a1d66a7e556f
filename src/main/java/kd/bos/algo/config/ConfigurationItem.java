/*
 * The base of the settings. A subclass decides when getValue is computed, and read() turns a
 * system property into a value of the default's type. The typed getters simply cast getValue().
 */
package kd.bos.algo.config;

/**
 * A setting: the system property named by the key, parsed to the type of the default, else the
 * default.
 */
public abstract class ConfigurationItem<T> {

	private final String key;
	/** What the setting does, for a reader of the list. */
	private final String description;

	protected ConfigurationItem(String key, String description) {
		this.key = key;
		this.description = description;
	}

	/**
	 * The current value.
	 */
	public abstract T getValue();

	/**
	 * The value must be a Number, or the cast throws a ClassCastException.
	 */
	public int getInt() {
		return ((Number) getValue()).intValue();
	}

	public long getLong() {
		return ((Number) getValue()).longValue();
	}

	/**
	 * The value must be a non-null Boolean; null fails when it is unboxed.
	 */
	public boolean getBoolean() {
		return (Boolean) getValue();
	}

	public String getString() {
		T value = getValue();
		return value == null ? null : value.toString();
	}

	/**
	 * Reads the property and parses it to the type of the default. An absent or unparsable
	 * value gives the default.
	 */
	@SuppressWarnings("unchecked")
	protected T read(T defaultValue) {
		String str = System.getProperty(key);
		// With a null default there is no type to parse to, so the raw, untrimmed property text is
		// returned as it is.
		if (str == null || defaultValue == null) {
			return str == null ? defaultValue : (T) str;
		}
		// Trimming lets " 30 " parse as 30.
		str = str.trim();
		try {
			if (defaultValue instanceof Integer) {
				return (T) Integer.valueOf(str);
			} else if (defaultValue instanceof Long) {
				return (T) Long.valueOf(str);
			} else if (defaultValue instanceof Boolean) {
				// Boolean.valueOf does not throw: "TRUE" gives true and any other text gives
				// false.
				return (T) Boolean.valueOf(str);
			}
			return (T) str;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
