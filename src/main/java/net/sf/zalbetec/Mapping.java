package net.sf.zalbetec;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import net.sf.zalbetec.annotations.Column;
import net.sf.zalbetec.annotations.NoColumn;

/**
 * Maps the columns of a result to the getter and setter pairs of a class. A property is a public,
 * non-static getX()/isX() and setX(T) pair of the same type, unless either carries @NoColumn.
 */
public abstract class Mapping {

	public abstract Method getSetterForColumn(String column);

	public abstract Method getGetterForColumn(String column);

	/**
	 * Returns three maps keyed by the decapitalised property name: index 0 holds the @Column of
	 * the getter or setter (or null), 1 the getter and 2 the setter.
	 */
	protected static Map[] getFieldsMaps(final Class<?> objectClass) {
		final Map<String, Column> annotationsMap = new HashMap<String, Column>();
		final Map<String, Method> gettersMap = new HashMap<String, Method>();
		final Map<String, Method> settersMap = new HashMap<String, Method>();

		final Map<String, Method> getters = new HashMap<String, Method>();
		final Map<String, Method> setters = new HashMap<String, Method>();
		for (final Method method : objectClass.getMethods()) {
			if (Modifier.isStatic(method.getModifiers()) || method.getDeclaringClass() == Object.class) continue;
			final String name = method.getName();
			final int params = method.getParameterTypes().length;
			if (params == 0 && name.startsWith("get") && name.length() > 3 && method.getReturnType() != void.class) {
				getters.put(name.substring(3), method);
			}
			else if (params == 0 && name.startsWith("is") && name.length() > 2
					&& method.getReturnType() == boolean.class) {
				getters.put(name.substring(2), method);
			}
			else if (params == 1 && name.startsWith("set") && name.length() > 3) {
				setters.put(name.substring(3), method);
			}
		}

		for (final Map.Entry<String, Method> entry : getters.entrySet()) {
			final Method getter = entry.getValue();
			final Method setter = setters.get(entry.getKey());
			if (setter == null || setter.getParameterTypes()[0] != getter.getReturnType()) continue;
			if (getter.isAnnotationPresent(NoColumn.class) || setter.isAnnotationPresent(NoColumn.class)) continue;
			final String field = decapitalize(entry.getKey());
			Column column = getter.getAnnotation(Column.class);
			if (column == null) column = setter.getAnnotation(Column.class);
			annotationsMap.put(field, column);
			gettersMap.put(field, getter);
			settersMap.put(field, setter);
		}
		return new Map[] { annotationsMap, gettersMap, settersMap };
	}

	private static String decapitalize(final String name) {
		return Character.toLowerCase(name.charAt(0)) + name.substring(1);
	}
}
