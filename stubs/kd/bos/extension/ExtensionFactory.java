/*
 * Stand-in for the platform's extension registry. The implementations of a type T are registered
 * in classpath files META-INF/kd-extensions/<T's qualified name>.properties, one "name=class" a
 * line; every such file on the classpath is read.
 */
package kd.bos.extension;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class ExtensionFactory<T> {

	private static final Map<Class<?>, ExtensionFactory<?>> factories = new ConcurrentHashMap<>();

	private final Class<T> type;
	private final Properties registrations = new Properties();
	private final Map<String, T> instances = new ConcurrentHashMap<>();
	private final ClassLoader loader;

	private ExtensionFactory(Class<T> type) {
		this.type = type;
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		loader = context == null ? type.getClassLoader() : context;
		try {
			Enumeration<URL> urls = loader.getResources("META-INF/kd-extensions/" + type.getName() + ".properties");
			while (urls.hasMoreElements()) {
				try (InputStream in = urls.nextElement().openStream()) {
					registrations.load(in);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read the extensions of " + type.getName(), e);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
		return (ExtensionFactory<T>) factories.computeIfAbsent(type, ExtensionFactory::new);
	}

	/**
	 * The implementation registered under name, or null when none is. The instance is made once
	 * and shared.
	 */
	public T getExtension(String name, boolean createNew) {
		String className = registrations.getProperty(name);
		if (className == null) {
			return null;
		}
		return instances.computeIfAbsent(name, k -> newInstance(className.trim()));
	}

	private T newInstance(String className) {
		try {
			return type.cast(Class.forName(className, true, loader).getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create extension " + className, e);
		}
	}
}
