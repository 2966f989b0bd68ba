package com.prinorix.manager.configuration.plist;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to map NSObject instances to Java objects.
 */
@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD)
public @interface PListField {
	/**
	 * Dummy class that represents an empty Class field to differentiate it from a null value.
	 */
	Class<?> EMPTY_CLASS = Void.class;

	/**
	 * The name of this field's matching key in the PList.
	 * @return This field's matching PList key
	 */
	String value();

	/**
	 * The class to be used to populate this field if it is a {@link java.util.List}.
	 * @return The Class to populate this List field
	 */
	Class<?> listOf() default Void.class;

	/**
	 * The class used to populate this field if it is a Map; Void.class means unset, and listOf
	 * takes precedence when both are set.
	 */
	Class<?> mapOf() default Void.class;
}
