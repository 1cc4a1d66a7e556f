/*
 * A setting whose property is read once, in the constructor. When it is held in a static field,
 * that read happens at class initialisation.
 */
package kd.bos.algo.config;

/**
 * A setting read once, when it is made; later changes to the property are not seen.
 */
public class ImmutableConfigurationItem<T> extends ConfigurationItem<T> {

	private final T value;

	public ImmutableConfigurationItem(String key, T defaultValue, String description) {
		super(key, description);
		this.value = read(defaultValue);
	}

	@Override
	public T getValue() {
		return value;
	}
}
