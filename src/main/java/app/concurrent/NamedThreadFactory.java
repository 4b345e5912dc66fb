/*
 * Creates threads through the executor default factory and renames each one to the prefix, a space
 * and its default name, so pool threads can be told apart.
 */
package app.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {

	private final ThreadFactory delegate;
	private final String namePrefix;

	public NamedThreadFactory(final String namePrefix) {
		this.namePrefix = namePrefix;
		this.delegate = Executors.defaultThreadFactory();
	}

	public Thread newThread(final Runnable runnable) {
		final Thread result = delegate.newThread(runnable);
		result.setName(namePrefix + " " + result.getName());
		return result;
	}
}
