package com.weldero.oclipse;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Model elements for tests: interface proxies that answer the named methods with the given values.
 * equals and hashCode go by identity; other methods give false, an empty list or null.
 */
public final class Fakes {

	private Fakes() {
	}

	public static <T> T of(Class<T> type, Object... namesAndValues) {
		Map<String, Object> answers = new HashMap<String, Object>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			answers.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return type.cast(Proxy.newProxyInstance(Fakes.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			String name = method.getName();
			if (answers.containsKey(name)) {
				return answers.get(name);
			} else if (name.equals("equals")) {
				return proxy == args[0];
			} else if (name.equals("hashCode")) {
				return System.identityHashCode(proxy);
			}
			Class<?> returnType = method.getReturnType();
			return returnType == boolean.class ? Boolean.FALSE : List.class.isAssignableFrom(returnType) ? new ArrayList<Object>() : null;
		}));
	}
}
