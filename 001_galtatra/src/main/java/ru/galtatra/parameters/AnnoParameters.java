package ru.galtatra.parameters;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a settings field: name is its key in the map given to fill(), type chooses how the value
 * is parsed, show tells whether it is shown to the user, order when it is set.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AnnoParameters {

	enum PARAM_ORDER {
		HIGHEST, PARAM_DEPENDENT, NORMAL
	}

	String name();

	String type() default "Integer";

	boolean show() default true;

	PARAM_ORDER order() default PARAM_ORDER.NORMAL;
}
