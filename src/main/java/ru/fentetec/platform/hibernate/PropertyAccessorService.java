/*
 * Gives, per class and property name, a Supplier of the setter or getter Method rather than the
 * Method itself.
 */
package ru.fentetec.platform.hibernate;

import java.lang.reflect.Method;
import java.util.function.Supplier;

/**
 * Доступ к методам свойств сущностей
 */
public interface PropertyAccessorService {
	Supplier<Method> getSetter(Class<?> cls, String propertyName);

	Supplier<Method> getGetter(Class<?> cls, String propertyName);
}
