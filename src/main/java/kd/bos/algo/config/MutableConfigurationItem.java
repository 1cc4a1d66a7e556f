/*
 * A setting that calls read() and the default supplier on every getValue call. A property change
 * takes effect without a restart, at the cost of a property lookup each time.
 */
package kd.bos.algo.config;

import java.util.function.Supplier;

/**
 * A setting read on every call, so a later change to the property is seen. The Supplier form
 * derives its default on each call, from other settings.
 */
public class MutableConfigurationItem<T> extends ConfigurationItem<T> {

	private final Supplier<T> defaultValue;

	public MutableConfigurationItem(String key, T defaultValue, String description) {
		// The fixed default is wrapped in a supplier so both constructors share one path.
		this(key, () -> defaultValue, description);
	}

	public MutableConfigurationItem(String key, Supplier<T> defaultValue, String description) {
		super(key, description);
		this.defaultValue = defaultValue;
	}

	@Override
	public T getValue() {
		return read(defaultValue.get());
	}
}
