/*
 * Finds a class property's setter or getter Method through Hibernate's basic property access
 * strategy, returning null when the property can't be resolved.
 */
package ru.fentetec.platform.hibernate.impl;

import java.lang.reflect.Method;
import java.util.function.Supplier;

import org.hibernate.property.access.spi.BuiltInPropertyAccessStrategies;
import org.hibernate.property.access.spi.PropertyAccess;

import ru.fentetec.platform.hibernate.PropertyAccessorService;

public class PropertyAccessorServiceImpl implements PropertyAccessorService {

    @Override
    public Supplier<Method> getSetter(Class<?> cls, String propertyName) {
        PropertyAccess propertyAccess = getPropertyAccessor(cls, propertyName);
        if (propertyAccess == null) {
            return null;
        }
        try {
            // The Setter is fetched now, so a failure in getSetter is caught here. getMethod runs
            // only when the Supplier's get is called, and its errors are not caught.
            return propertyAccess.getSetter()::getMethod;
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public Supplier<Method> getGetter(Class<?> cls, String propertyName) {
        PropertyAccess propertyAccess = getPropertyAccessor(cls, propertyName);
        if (propertyAccess == null) {
            return null;
        }
        try {
            return propertyAccess.getGetter()::getMethod;
        } catch (Exception ex) {
            return null;
        }
    }

    private PropertyAccess getPropertyAccessor(Class<?> cls, String propertyName) {
        PropertyAccess propertyAccess = null;
        try {
            // The true argument requires a setter, so a property with only a getter fails here and
            // both lookups return null.
            propertyAccess = BuiltInPropertyAccessStrategies.BASIC.getStrategy().buildPropertyAccess(cls, propertyName, true);
        } catch (Exception e) {
            //nothing to do
        }
        return propertyAccess;
    }

}
