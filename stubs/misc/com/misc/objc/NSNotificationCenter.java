// Stand-in replacement for the outside com.misc library (not available): only what the app calls.
package com.misc.objc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers notifications synchronously, on the posting thread, by calling the public method named
 * by each matching registration's selector with one NSNotification argument.
 */
public class NSNotificationCenter {
	private static final NSNotificationCenter defaultCenter = new NSNotificationCenter();

	private final List<Registration> registrations = new CopyOnWriteArrayList<>();

	private static class Registration {
		final Object observer;
		final Method method;
		final String name;
		final Object object;

		Registration(Object observer, Method method, String name, Object object) {
			this.observer = observer;
			this.method = method;
			this.name = name;
			this.object = object;
		}

		boolean matches(String name, Object object) {
			return (this.name == null || this.name.equals(name)) && (this.object == null || this.object == object);
		}
	}

	public static NSNotificationCenter defaultCenter() {
		return defaultCenter;
	}

	/**
	 * name null: every name; object null: any sender, else only notifications posted with this very
	 * object. A selector naming no public method taking an NSNotification is reported and ignored.
	 */
	public void addObserver(Object observer, NSSelector selector, String name, Object object) {
		Method method;
		try {
			method = observer.getClass().getMethod(selector.name(), NSNotification.class);
		} catch (NoSuchMethodException e) {
			System.err.println("NSNotificationCenter: " + observer.getClass().getName() + " has no public method "
					+ selector.name() + "(NSNotification)");
			return;
		}
		registrations.add(new Registration(observer, method, name, object));
	}

	/** Removes every registration of observer. */
	public void removeObserver(Object observer) {
		registrations.removeIf(r -> r.observer == observer);
	}

	/** Removes the registrations of observer with this name and object (null matches any). */
	public void removeObserver(Object observer, String name, Object object) {
		registrations.removeIf(r -> r.observer == observer && (name == null || name.equals(r.name))
				&& (object == null || object == r.object));
	}

	public void postNotification(String name, Object object) {
		postNotification(name, object, null);
	}

	/** userInfo null gives a notification whose userInfo() is null. */
	public void postNotification(String name, Object object, Map<?, ?> userInfo) {
		NSNotification notification = new NSNotification(name, object,
				userInfo == null ? null : new NSDictionary(userInfo));
		for (Registration r : registrations) {
			// skip registrations removed by an earlier observer of this same notification
			if (!r.matches(name, object) || !registrations.contains(r)) {
				continue;
			}
			try {
				r.method.invoke(r.observer, notification);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				if (cause instanceof RuntimeException) {
					throw (RuntimeException) cause;
				}
				if (cause instanceof Error) {
					throw (Error) cause;
				}
				throw new RuntimeException(cause);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
